package com.torlavex.festival.rest.exceptions;

import java.util.Map;

/**
 * A failure the REST interface answers with its HTTP status and a RestError body: the failure's code, its message
 * and its parameters (none when null).
 */
public abstract class RestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the subclass's Code constant, for example "CDI9", as sent in the error body.
	 */
	private final String codeString;
	/**
	 * For example 400 for every ComposerIntegrationException code and 500 for RE0.
	 */
	private final int httpStatusCode;
	/**
	 * Null, not an empty map, when the failure has no parameters.
	 */
	private final Map<String, String> parameters;

	/**
	 * Subclasses turn their own Code enum into the code string and status, so those two always
	 * come from one constant.
	 */
	protected RestException(String codeString, int httpStatusCode, String message, Throwable cause,
			Map<String, String> parameters) {
		super(message, cause);
		this.codeString = codeString;
		this.httpStatusCode = httpStatusCode;
		this.parameters = parameters;
	}

	public String getCodeString() {
		return codeString;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
