package com.torlavex.festival.generalservices.exception;

import com.torlavex.festival.globalisation.GlobalisationKey;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Exception - UncheckedException</h1>
 * The base of the platform's exceptions: each carries a reason, whose name is the globalisation key of the
 * failure and whose message is a format pattern filled from the context arguments.
 */
public abstract class UncheckedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Implemented by the Reason enum of each subclass.
   */
  public interface ReasonInt extends GlobalisationKey {
    String getMessage();
  }

  /**
   * Protected and not final; each subclass casts it back to its own Reason in getReason().
   */
  protected ReasonInt reason;

  private final Object[] context;

  protected UncheckedException(ReasonInt reason) {
    // This reaches the three-argument constructor with a null cause and an empty context.
    this(reason, null);
  }

  protected UncheckedException(ReasonInt reason, Throwable throwable, Object... context) {
    super(throwable);
    this.reason = reason;
    // A null array becomes an empty one, so formatting never receives a null argument array.
    this.context = context == null ? new Object[0] : context;
  }

  public ReasonInt getReason() {
    return reason;
  }

  /**
   * The reason also serves as the globalisation key, so a reason's name must be a valid key.
   */
  public GlobalisationKey getGlobalisationKey() {
    return reason;
  }

  /**
   * The reason's message with the context filled in. Placeholders with no argument are shown as empty, so a
   * reason raised without its context still gives a message.
   */
  protected String getParameterisedMessage() {
    String pattern = reason.getMessage();
    Object[] arguments = context;
    // A missing argument makes String.format throw, so each try appends one empty argument.
    // Example: "Attachment not found: %1s" with no context fails once, then gives "Attachment not
    // found: ". A pattern that fails for another reason fails every try and falls through.
    for (int tries = 0; tries < 10; tries++) {
      try {
        return String.format(pattern, arguments);
      } catch (IllegalFormatException e) {
        arguments = Arrays.copyOf(arguments, arguments.length + 1);
        arguments[arguments.length - 1] = "";
      }
    }
    return pattern;
  }

  @Override
  public String getMessage() {
    return getParameterisedMessage();
  }
}
