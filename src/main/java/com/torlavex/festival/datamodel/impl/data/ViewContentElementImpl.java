/*
 * A mutable holder whose setters store each value as given and whose getters return it. Only
 * isHeading is derived, from the header text rather than from a flag of its own. Until set, the
 * element has no match, empty table attribute display text, null references and level 0.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * An element of a view's content, filled in as the server's view is read; an element given heading text is a
 * heading.
 */
public class ViewContentElementImpl implements ViewContentElement
{
	private Guid guid;
	private boolean cell;
	private boolean rowEnd;
	private boolean tableEnd;
	/**
	 * Starts as empty text, not null, while the table attribute guid starts null.
	 */
	private String tableAttrDisplay = "";
	private Guid tableAttrGuid;
	/**
	 * Starts as noMatch, so an element that no find has marked reports no match.
	 */
	private Match isMatch = Match.noMatch;
	private String headerText;
	private ViewContentElement relevantHeading;
	private String paraNum;
	private UserPermissions permissions;
	private int level;

	public Guid getGuid()
	{
		return guid;
	}

	public void setGuid(Guid guid)
	{
		this.guid = guid;
	}

	public boolean isCell()
	{
		return cell;
	}

	public void setIsCell(boolean cell)
	{
		this.cell = cell;
	}

	public boolean isHeading()
	{
		// Any non-null header text makes this a heading, even empty text, and setHeaderText(null)
		// turns the heading off again.
		return headerText != null;
	}

	public boolean isRowEnd()
	{
		return rowEnd;
	}

	public void setIsRowEnd(boolean rowEnd)
	{
		this.rowEnd = rowEnd;
	}

	public boolean isTableEnd()
	{
		return tableEnd;
	}

	public void setIsTableEnd(boolean tableEnd)
	{
		this.tableEnd = tableEnd;
	}

	public String getTableAttrDisplay()
	{
		return tableAttrDisplay;
	}

	public void setTableAttrDisplay(String tableAttrDisplay)
	{
		this.tableAttrDisplay = tableAttrDisplay;
	}

	public Guid getTableAttrGuid()
	{
		return tableAttrGuid;
	}

	public void setTableAttrGuid(Guid tableAttrGuid)
	{
		this.tableAttrGuid = tableAttrGuid;
	}

	public Match getIsMatch()
	{
		return isMatch;
	}

	public void setIsMatch(Match isMatch)
	{
		this.isMatch = isMatch;
	}

	public String getHeaderText()
	{
		return headerText;
	}

	public void setHeaderText(String headerText)
	{
		this.headerText = headerText;
	}

	public ViewContentElement getRelevantHeading()
	{
		return relevantHeading;
	}

	/**
	 * Takes the concrete class although the getter returns the interface type, so only a
	 * ViewContentElementImpl can be stored as the heading.
	 */
	public void setRelevantHeading(ViewContentElementImpl relevantHeading)
	{
		this.relevantHeading = relevantHeading;
	}

	public String getParaNum()
	{
		return paraNum;
	}

	public void setParaNum(String paraNum)
	{
		this.paraNum = paraNum;
	}

	public UserPermissions getPermissions()
	{
		return permissions;
	}

	public void setPermissions(UserPermissions permissions)
	{
		this.permissions = permissions;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
