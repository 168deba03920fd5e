package com.torlavex.festival.rest.exceptions;

import java.util.Map;

/**
 * A document sent for import that cannot be read: the request is refused.
 */
public class ComposerIntegrationException extends RestException {

	private static final long serialVersionUID = 1L;

	/**
	 * Each code carries the HTTP status of its response. All three are 400, so the request is
	 * refused as the client's fault.
	 */
	public enum Code {
		/** the document is not well-formed XML */
		CDI0(400),
		/** a new document names no parent location */
		CDI8(400),
		/** the document has no name */
		CDI9(400);

		private final int httpStatusCode;

		Code(int httpStatusCode) {
			this.httpStatusCode = httpStatusCode;
		}
	}

	/**
	 * The message is String.valueOf(cause), which is "null" when no cause is given. No parameters
	 * are sent.
	 */
	public ComposerIntegrationException(Code code, Throwable cause) {
		super(code.name(), code.httpStatusCode, String.valueOf(cause), cause, null);
	}

	/**
	 * No cause is kept. The parameters go into the error body as given, and may be null.
	 */
	public ComposerIntegrationException(Code code, String message, Map<String, String> parameters) {
		super(code.name(), code.httpStatusCode, message, null, parameters);
	}
}
