package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A column of a view: its title, width and alignment, the attribute it shows, and what kind of column it is.
 */
public interface Column
{
	public String getTitle();

	public int getWidth();

	public String getAlignment();

	public String getAttrName();

	/**
	 * The guid of the attribute definition shown, or null for a column that shows none.
	 */
	public Guid getGuid();

	public boolean isIdentifier();

	public boolean isMainColumn();

	/**
	 * These kind flags are separate booleans, and nothing here stops more than one from being
	 * true.
	 */
	public boolean isDXL();

	public boolean isLink();

	public boolean isObjectLevel();

	public boolean isObjectNumber();
}
