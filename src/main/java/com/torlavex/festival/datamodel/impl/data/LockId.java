package com.torlavex.festival.datamodel.impl.data;

import java.io.Serializable;

/**
 * The id a server gives a lock it grants, which releasing or writing under the lock quotes.
 */
public class LockId implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id as the server gave it; toString returns it unchanged.
	 */
	private final String id;

	public LockId(String id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return id;
	}
}
