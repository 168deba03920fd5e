/*
 * Unchecked exception for XML errors, such as misuse of element and attribute nesting, missing or
 * unexpected elements, and wrapped I/O failures. Each Reason constant holds a message template,
 * and the constructors pass a reason, an optional cause and context values to UncheckedException.
 */
package com.torlavex.festival.generalservices.exception;

import java.io.IOException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - XmlException</h1>
 * XmlException is the exception thrown by general services APIs
 * and other elements of the framework.
 */

public class XmlException extends UncheckedException {

  private static final long serialVersionUID = -9056478867178714376L;

  /**
   * A constant representing the reason for the exception
   */
  public enum Reason implements ReasonInt {
    //================================================================================================================
    CLOSE_UNOPENED_ELEMENT("attempt to close an element when none is open"),
    NULL_ELEMENT("attempt to open an element with empty or null tag"),
    NULL_ATTRIBUTE("attempt to open an attribute with empty or null tag"),
    CLOSED_ELEMENT("attempt to perform an operation on a closed element"),
    XML_ATTRIBUTE_NOT_FOUND("expected XML attribute %1s is not available in current element"),
    XML_ELEMENT_NOT_FOUND("expected XML element <%1s> is not available"),
    /**
     * Takes two placeholders, the expected element first and then the one found.
     */
    UNEXPECTED_XML_ELEMENT("unexpected XML element. Expected <%1s>. Found <%2s>"),
    IO_EXCEPTION("IOException : %1s");
    //================================================================================================================

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  public XmlException(IOException ioe) {
	  // Calls super directly with IO_EXCEPTION, using the IOException as the cause and its
	  // toString as the context; a null argument fails at that toString call.
	  super(Reason.IO_EXCEPTION, ioe, ioe.toString());
  }

  public XmlException(Reason reason, Object... context) {
    // The cast to Throwable selects the three-argument constructor, meaning "no cause".
    this(reason, (Throwable)null, context);
  }

  public XmlException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    // Each constructor passes a value of this class's Reason, so the cast matches what was stored.
    return (Reason)reason;
  }

}
