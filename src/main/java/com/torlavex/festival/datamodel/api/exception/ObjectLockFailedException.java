/*
 * Reports a lock a server refused, keeping the FailedLock it was built from so that callers can
 * read who holds the existing lock and since when; the message values come from that same record.
 */
package com.torlavex.festival.datamodel.api.exception;

import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Thrown when the server refuses a lock because someone else holds one; it carries who holds it and since when.
 */
public class ObjectLockFailedException extends UncheckedException
{
	public static final long serialVersionUID = 1L;

	public static enum Reason implements ReasonInt
	{
		LOCK_REFUSED("the lock on %1s was refused: it is held by %2s since %3s");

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

	private final FailedLock failedLock;

	public ObjectLockFailedException(final FailedLock failedLock)
	{
		// The guid, owner and date are passed in the order of the %1s, %2s and %3s placeholders; a
		// null failedLock throws NullPointerException here, before the field is set.
		super(Reason.LOCK_REFUSED, (Throwable)null, failedLock.getGuid(), failedLock.getOwner(), failedLock.getDate());
		this.failedLock = failedLock;
	}

	public FailedLock getFailedLock()
	{
		return failedLock;
	}

	public String getExistingLockOwner()
	{
		return failedLock.getOwner();
	}

	public String getExistingLockDate()
	{
		return failedLock.getDate();
	}

	@Override
	public Reason getReason()
	{
		return (Reason)super.reason;
	}
}
