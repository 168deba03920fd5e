/*
 * Defines the unchecked exception raised for a call that the session state, the context, the
 * repository setup or the package does not allow. Four of its five reasons fill %1s from one
 * context argument.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - InvalidMethodException</h1>
 * Thrown when a method is called in a state or context that does not allow it.
 */
public class InvalidMethodException extends UncheckedException {

  private static final long serialVersionUID = 1L;

  public enum Reason implements ReasonInt {
    INVALID_SESSION_STATE("The session is not in a state that allows this call: %1s"),
    INVALID_CONTEXT("The context given is not valid here: %1s"),
    /**
     * Has no placeholder, so String.format ignores any context arguments passed with this reason.
     */
    NO_REPOSITORY_AVAILABLE("No repository is available"),
    ATTACHMENT_NOT_FOUND("Attachment not found: %1s"),
    OPERATION_NOT_PERMITTED_IN_PACKAGE("The operation is not permitted in the package %1s");

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  public InvalidMethodException(Reason reason, Object... context) {
    // The cast makes null bind to the Throwable parameter instead of becoming the first context
    // argument.
    this(reason, (Throwable)null, context);
  }

  public InvalidMethodException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    return (Reason)reason;
  }
}
