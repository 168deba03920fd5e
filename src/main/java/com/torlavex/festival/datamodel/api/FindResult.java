package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The answer of a find in a view: whether an object matched, whether the search wrapped round an end of the view,
 * and the object found (or the object to carry on from).
 */
public interface FindResult
{
	/**
	 * Check this before taking getGuid as a match.
	 */
	public boolean getMatched();

	public boolean getWrapped();

	public Guid getGuid();
}
