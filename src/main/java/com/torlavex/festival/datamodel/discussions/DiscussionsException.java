/*
 * Signals a discussion operation that failed, for one of three reasons, each with its message
 * text; any cause and context values go to the superclass unchanged.
 */
package com.torlavex.festival.datamodel.discussions;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Thrown when a discussion operation cannot be carried out.
 */
public class DiscussionsException extends UncheckedException
{
	public static final long serialVersionUID = 1L;

	public static enum Reason implements ReasonInt
	{
		NO_OPERATION_XML("no discussion operation was given"),
		UNEXPECTED_EXCEPTION("the discussion operation failed unexpectedly"),
		OPERATION_REFUSED("the server refused the discussion operation: %1s");

		private final String message;

		Reason(final String message)
		{
			this.message = message;
		}

		@Override
		public String getMessage()
		{
			return message;
		}
	}

	public DiscussionsException(final Reason reason)
	{
		// The null binds to the Throwable parameter, so this leaves the cause null and the context
		// empty.
		this(reason, null);
	}

	public DiscussionsException(final Reason reason, final Throwable throwable, final Object... context)
	{
		super(reason, throwable, context);
	}

	@Override
	public Reason getReason()
	{
		// The cast holds because both constructors accept only this class's Reason.
		return (Reason)super.reason;
	}
}
