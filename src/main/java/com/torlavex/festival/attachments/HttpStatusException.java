package com.torlavex.festival.attachments;

/**
 * A request that ends with the given HTTP status and message.
 */
public class HttpStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * AttachmentsServlet sends this code unchanged as the response status, for example 404 for a
	 * missing parameter.
	 */
	private final int httpStatusCode;

	public HttpStatusException(int httpStatusCode, String message) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
