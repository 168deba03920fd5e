/*
 * Unchecked exception for failures in the drx adapter; each instance carries a Reason whose
 * message is a template with positional placeholders, handed to the superclass with the context
 * values.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.exception.UncheckedException;

public class DrxAdapterException extends UncheckedException{
	private static final long serialVersionUID = 6767951170736041939L;

	public enum Reason implements ReasonInt {
		INVALID_HTTP_POST("HTTP Post operation failed: status: %1s, %2s"),
		UNKNOWN_HTTP_HOST("unknown host: %1s"); 
		;
		private final String message;
		Reason(String message) {
			this.message = message;
		}
		@Override
		public String getMessage() {
			return message;
		}
	}

	public DrxAdapterException(Reason reason, Object... context) {
		this(reason, (Throwable) null, context);
	}
	
	public DrxAdapterException(Reason reason, Throwable throwable, Object... context) {
		super(reason, throwable, context);
	}

	public Reason getReason() {
		// The cast holds because both constructors accept only a Reason.
		return (Reason)super.reason;
	}
}
