/*
 * Defines the unchecked exception raised when a requested package is not recognised; the package
 * name passed as context fills %1s in the reason's message through the base class.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - DWALicensingException</h1>
 * Thrown when the user asks for a package the licensing does not recognise.
 */
public class DWALicensingException extends UncheckedException {

  private static final long serialVersionUID = 1L;

  public enum Reason implements ReasonInt {
    UNRECOGNISED_PACKAGE_REQUESTED("The package '%1s' is not recognised");

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  public DWALicensingException(Reason reason, Object... context) {
    // The cast makes null bind to the Throwable parameter instead of becoming the first context
    // argument.
    this(reason, (Throwable)null, context);
  }

  public DWALicensingException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    // The cast holds because both constructors accept only this class's Reason.
    return (Reason)reason;
  }
}
