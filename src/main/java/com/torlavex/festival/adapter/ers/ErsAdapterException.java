/*
 * An unchecked exception for ERS adapter failures that carries a Reason and its context values,
 * and never a cause.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * A failure particular to the ERS adapter: a reply it cannot make sense of.
 */
public class ErsAdapterException extends UncheckedException {

	private static final long serialVersionUID = 1L;

	public enum Reason implements ReasonInt {
		/**
		 * The %1s placeholder takes one context value.
		 */
		INVALID_MESSAGE_RECEIVED("invalid message received from the ER Server: %1s");

		private final String message;

		Reason(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	public ErsAdapterException(Reason reason, Object... context) {
		super(reason, (Throwable) null, context);
	}

	@Override
	public Reason getReason() {
		// The cast holds because the only constructor accepts a Reason of this enum.
		return (Reason) super.reason;
	}
}
