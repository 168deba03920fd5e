/*
 * An unchecked exception that names one of the Reason constants below, each with a fixed message
 * saying how a JSON document went wrong. A cause can be given as well, or on its own.
 */
package com.torlavex.festival.json;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Thrown by the JSONWriter when its tokens do not make a well-formed JSON document, or when writing them fails.
 */
public class JSONException extends UncheckedException {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant keeps the message it was declared with, and getMessage returns it.
	 */
	public enum Reason implements ReasonInt {
		FLUSH_ALREADY_CALLED("The JSON document was already written"),
		UNEXPECTED_OUTPUT_START("A JSON document must start with an object or an array"),
		UNEXPECTED_PARSE_ERROR("Unexpected JSON token"),
		CANNOT_VALIDATE_IN_STAREM_MODE("A streamed JSON document cannot be validated"),
		UNEXPECTED_OBJECT("An object in an object needs a key"),
		OBJECT_KEY_NOT_CLOSED("An object key has no value"),
		UNEXPECTED_END_OF_ARRAY("An array ends inside an object"),
		UNEXPECTED_END_OF_OBJECT("An object ends inside an array"),
		UNEXPECTED_ERROR("The JSON document could not be written");

		private final String message;

		private Reason(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	public JSONException(Reason reason) {
		super(reason);
	}

	/**
	 * Used when only a cause is known: the reason is then UNEXPECTED_ERROR, and the cause stays
	 * attached.
	 */
	public JSONException(Throwable throwable) {
		super(Reason.UNEXPECTED_ERROR, throwable);
	}

	public JSONException(Reason reason, Throwable throwable) {
		super(reason, throwable);
	}
}
