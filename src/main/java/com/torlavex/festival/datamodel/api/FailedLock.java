package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A lock the server refused: the item the lock was asked for, what the existing lock covers, and who holds it since
 * when.
 */
public class FailedLock
{
	private final Scope scope;
	private final Guid guid;
	private final String owner;
	/**
	 * The date is held as text and is not parsed here.
	 */
	private final String date;

	/**
	 * Every field is final and there are no setters, so a FailedLock never changes after it is
	 * built.
	 */
	public FailedLock(Scope scope, Guid guid, String owner, String date)
	{
		this.scope = scope;
		this.guid = guid;
		this.owner = owner;
		this.date = date;
	}

	public Scope getScope()
	{
		return scope;
	}

	public Guid getGuid()
	{
		return guid;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getDate()
	{
		return date;
	}

	/**
	 * What the existing lock covers: the object itself, or the whole document it lies in.
	 */
	public static enum Scope
	{
		OBJECT,
		DOCUMENT;

		/**
		 * Reads the scope a server names (case ignored); a scope it does not name is taken to be the object.
		 */
		public static Scope fromString(String scope)
		{
			for (Scope value : values())
			{
				if (value.name().equalsIgnoreCase(scope))
					return value;
			}
			// Null also ends up here, since equalsIgnoreCase(null) is false. For example,
			// "document" gives DOCUMENT and null gives OBJECT.
			return OBJECT;
		}
	}
}
