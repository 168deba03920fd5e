/*
 * An immutable triple stored once by the constructor: whether the find matched, whether it
 * wrapped, and a guid, which may be null because nothing checks it.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.FindResult;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The answer of a find in a view.
 */
public class FindResultImpl implements FindResult
{
	private final boolean matched;
	private final boolean wrapped;
	private final Guid guid;

	public FindResultImpl(boolean matched, boolean wrapped, Guid guid)
	{
		this.matched = matched;
		this.wrapped = wrapped;
		this.guid = guid;
	}

	public boolean getMatched()
	{
		return matched;
	}

	public boolean getWrapped()
	{
		return wrapped;
	}

	public Guid getGuid()
	{
		return guid;
	}
}
