package com.torlavex.festival.rest.exceptions;

/**
 * Any other failure of a REST request: a server error.
 */
public class GeneralRestException extends RestException {

	private static final long serialVersionUID = 1L;

	public enum Code {
		/** an unexpected failure */
		RE0(500);

		private final int httpStatusCode;

		Code(int httpStatusCode) {
			this.httpStatusCode = httpStatusCode;
		}
	}

	/**
	 * The message is String.valueOf(cause), so it is "null" without a cause. Parameters are always
	 * null.
	 */
	public GeneralRestException(Code code, Throwable cause) {
		super(code.name(), code.httpStatusCode, String.valueOf(cause), cause, null);
	}
}
