/*
 * Unchecked exception for addressing errors. Each Reason constant holds a message template, and
 * its placeholders take the context arguments handed to UncheckedException. Every constructor ends
 * in a UncheckedException constructor, and those that take a cause or context go through the
 * (reason, throwable, context) form.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - AddressingException</h1>
 * AddressingException is the exception thrown by Addressing
 */

public class AddressingException extends UncheckedException {

  public static final long serialVersionUID = 1L;

  /**
   * A constant representing the reason for the exception
   */
  public enum Reason implements ReasonInt {
    //================================================================================================================
	DBID_CANNOT_BE_NULL("dbid value cannot be null"),
	PROD_ID_CANNOT_BE_NULL("prodID value cannot be null"),
	VERSION_CANNOT_BE_NULL("version value cannot be null"),
	CONTAINER_CANNOT_BE_NULL("container value cannot be null"),
	
    SCHEME_NOT_SUPPORTED("Scheme <%1s> not supported."),
	BASELINED_DATA_NOT_SUPPORTED("URLs referencing baselined data not supported."),
	DATABASE_ID_NOT_RECOGNISED("Database id: <%1s> not recognised."),
	UNEXPECTED_EXCEPTION("Unexpected exception: <%1s>"),
	/**
	 * Takes two placeholders, so callers should pass two context values in order.
	 */
	URL_SCHEMA_VERSION_NOT_RECOGNISED("URL schema <%1s> not recognised - <%2s>"),
	PRODUCT_ID_NOT_RECOGNISED("Product ID <%1s> not supported - <%2s>"),
	FOLDER_URL_NOT_SUPPORTED("Folder destination type not supported."),
	LINKMODULE_URL_NOT_SUPPORTED("Link module destination type not supported."),
	CONTAINER_ID_NOT_FOUND("Container with id <%1s> not found in the repository."),
	DOCUMENT_GUID_EXPECTED("A Document Guid was expected."),
	INVALID_ABSOLUTE_NO("The Absolute Number provided was invalid."),
	COULD_NOT_MAKE_URI("COuld not make a valid URI with the given values. <%1s>");
    //================================================================================================================

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }


  /**
   * Takes no context, which suits reasons whose message has no placeholder.
   */
  public AddressingException(Reason reason) {
    super(reason);
  }


  public AddressingException(Throwable unexpectedThrowable) {
    // Uses the throwable both as the cause and, through its toString, as the only context value.
    // The argument must be non-null because toString is called on it.
    this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
  }

  public AddressingException(Reason reason, Object... context) {
    // The cast selects the three-argument constructor and records that there is no cause.
    this(reason, (Throwable)null, context);
  }

  public AddressingException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    // Each constructor here passes a value of this class's Reason, so the narrowing cast matches
    // what was stored.
    return (Reason)reason;
  }

}
