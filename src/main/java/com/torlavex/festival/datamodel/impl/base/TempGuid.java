package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The guid of an object created locally and not yet written to its repository. Each instance names a different
 * object; the server gives the object its own guid when it is created there.
 */
public class TempGuid implements Guid
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all repositories, so no two instances in one process get the same id.
	 */
	private static final AtomicLong counter = new AtomicLong();

	private final String objectId;

	public TempGuid(String repositoryId)
	{
		// With two made before, one for repository "R" gets "temp:R:3", whatever repositories the
		// earlier two were for.
		this.objectId = "temp:" + repositoryId + ":" + counter.incrementAndGet();
	}

	public static boolean isTemp(Guid guid)
	{
		return guid instanceof TempGuid;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public long getVersion()
	{
		// Version 0, and never later or earlier than any guid.
		return 0;
	}

	public boolean isVersioned()
	{
		return false;
	}

	public boolean isEqualId(Guid guid)
	{
		return guid != null && objectId.equals(guid.getObjectId());
	}

	public boolean isVersionOf(Guid guid)
	{
		return isEqualId(guid);
	}

	public boolean isLaterThan(Guid guid)
	{
		return false;
	}

	public boolean isEarlierThan(Guid guid)
	{
		return false;
	}

	public boolean isModule()
	{
		return false;
	}

	@Override
	public boolean equals(Object other)
	{
		// Equal only to another TempGuid. A guid of another class with the same object id is not
		// equal, though isEqualId says it has the same id.
		return other instanceof TempGuid && objectId.equals(((TempGuid)other).objectId);
	}

	@Override
	public int hashCode()
	{
		return objectId.hashCode();
	}

	@Override
	public String toString()
	{
		return objectId;
	}
}
