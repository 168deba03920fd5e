package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * What a server reports about a lock: the locked item, the lock's type, who holds it and since when, why, and when
 * it expires.
 */
public class LockInfo
{
	/**
	 * Null until setGuid is called; no constructor takes values.
	 */
	private Guid guid;
	/**
	 * Starts as NONE, so a LockInfo never given a type reads as not locked.
	 */
	private LockType type = LockType.NONE;
	private String owner;
	/**
	 * The date and the expiry are held as text, and nothing in this class parses them.
	 */
	private String date;
	private String expiryMins;
	private String reason;

	public Guid getGuid()
	{
		return guid;
	}

	public void setGuid(Guid guid)
	{
		this.guid = guid;
	}

	public LockType getType()
	{
		return type;
	}

	public void setType(LockType type)
	{
		this.type = type;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setExpiryMins(String expiryMins)
	{
		this.expiryMins = expiryMins;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	/**
	 * NONE: not locked; NODE: the object itself is locked.
	 */
	public static enum LockType
	{
		NONE,
		NODE
	}
}
