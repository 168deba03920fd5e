/*
 * Passes an attachment's content type and bytes straight through to a servlet response.
 */
package com.torlavex.festival.attachments;

import com.torlavex.festival.generalservices.io.TypedOutputStream;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes an attachment, with its content type, as the body of the HTTP response.
 */
public class AttachmentOutputStream implements TypedOutputStream {

	private final HttpServletResponse response;

	public AttachmentOutputStream(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * Call this before the first write: once enough bytes are written to commit the response, the
	 * servlet container ignores a later content type.
	 */
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		response.getOutputStream().write(bytes, offset, length);
	}

	public void flush() throws IOException {
		response.getOutputStream().flush();
	}
}
