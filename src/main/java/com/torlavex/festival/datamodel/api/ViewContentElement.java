package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * One entry of a view's flat content list; the is* flags mark cells, headings, row ends and table
 * ends.
 */
public interface ViewContentElement
{
	/**
	 * return the guid of the element
	 */
	Guid getGuid();

	boolean isCell();
	boolean isHeading();
	boolean isRowEnd();
	boolean isTableEnd();

	/**
	 * If the attribute is not present, the visible string returned is empty (not the truth value of 'false')
	 */
	String getTableAttrDisplay();

	/**
	 * If the attribute is not present, the value returned is null
	 */
	Guid getTableAttrGuid();

	/**
	 * Search match state of an element; unknown sits apart from both match and noMatch.
	 */
	enum Match
	{

		noMatch,
		match,
		unknown
	}

	/**
	 *  The default is noMatch
	 */
	Match getIsMatch();

	void setIsMatch(Match isMatch);

	/**
	 * For headings returns the heading text.
	 */
	String getHeaderText();

	/**
	 * For cells returns the most recent encountered heading element.
	 * For others returns null.
	 */
	ViewContentElement getRelevantHeading();

	/**
	 * For cells returns the paragraph number calculated from headings.
	 * For others returns null.
	 */
	String getParaNum();

	UserPermissions getPermissions();


	/**
	 * Level of the element in the view hierarchy.
	 */
	int getLevel();
}
