/*
 * Unchecked exception for faults inside the architecture rather than in caller input. It uses the
 * same pattern as the sibling exceptions: Reason constants carry message templates, and the
 * constructors pass a reason, an optional cause and context values to UncheckedException.
 * DrmlValueImpl uses it to rethrow parser and transformer failures.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - InternalException</h1>
 * InternalException covers conditions which are considered internal to the architecture.
 */

public class InternalException extends UncheckedException {

  private static final long serialVersionUID = 3553227866357639964L;

  /**
   * A constant representing the reason for the exception
   */
  public enum Reason implements ReasonInt {
    //================================================================================================================
    INVALID_GUID("'%1s' is an invalid Guid"),
    INVALID_URN("'%1s' is an invalid URN"),
    INVALID_URN_COMPONENT("'%1s' is an invalid component part for a URN"),
    PROPERTY_FILE_NOT_FOUND("unable to find the property file '%1s'"),
    ERROR_LOADING_CLASS("unable to load class '%1s'"),
    UNEXPECTED_EXCEPTION("unexpected exception: %1s"),
    /**
     * DrmlValueImpl raises this reason with a cause but no context arguments.
     */
    CODE_INVARIANT_VIOLATION("an internal constraint was broken: %1s"),
    NOT_IMPLEMENTED("This method is not currently implemented: %1s"),
    CONFIGURATION_ERROR("Configuration error: %1s"),
    OUTPUT_ERROR("IOException while writing: %1s"),
    /**
     * Has no placeholder, so no context is needed.
     */
    DISCUSSION_OBJECT_ERROR("An object other that a Document or an object contained by a Document seems to allow Discussions");
    //================================================================================================================

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  public InternalException(Throwable unexpectedThrowable) {
    // Wraps any throwable as UNEXPECTED_EXCEPTION, using its toString as the context; a null
    // argument fails at that toString call.
    this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
  }

  public InternalException(Reason reason, Object... context) {
    // The cast to Throwable selects the three-argument constructor, meaning "no cause".
    this(reason, (Throwable)null, context);
  }

  public InternalException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    // The narrowing cast matches what the constructors stored, since each one passes a value of
    // this class's Reason.
    return (Reason)reason;
  }

}
