/*
 * Defines the unchecked exception raised for a repository the application has no registration for;
 * its one reason's message is filled by the base class from the context arguments, the repository
 * id going into %1s.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - ApplicationRegistrationException</h1>
 * Thrown when a repository is not registered with the application.
 */
public class ApplicationRegistrationException extends UncheckedException {

  private static final long serialVersionUID = 1L;

  public enum Reason implements ReasonInt {
    REPOSITORY_NOT_FOUND("Repository '%1s' is not registered");

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  public ApplicationRegistrationException(Reason reason, Object... context) {
    // The cast makes null bind to the Throwable parameter instead of becoming the first context
    // argument.
    this(reason, (Throwable)null, context);
  }

  public ApplicationRegistrationException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    return (Reason)reason;
  }
}
