package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - MessagingException</h1>
 * Thrown when a request can't be sent through the message broker or its reply can't be read.
 */
public class MessagingException extends UncheckedException {

  private static final long serialVersionUID = 1L;

  public enum Reason implements ReasonInt {
    INVALID_MESSAGE_RECEIVED("The reply received is not a readable bytes message"),
    /**
     * %1s is filled from the context; sendAndReceive passes the repository id.
     */
    SEND_FAILED("The request for repository %1s could not be sent to the message broker");

    private final String message;

    private Reason(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  public MessagingException(Reason reason, Object... context) {
    // The cast picks the constructor that takes a Throwable, so null is not taken as a context
    // element.
    this(reason, (Throwable)null, context);
  }

  public MessagingException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }

  public Reason getReason() {
    // The cast holds because both constructors take only this Reason.
    return (Reason)reason;
  }
}
