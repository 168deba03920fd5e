/*
 * A plain mutable holder for one view column's settings: each setter stores its value and the
 * matching getter returns it, with nothing checked or derived between fields. Until set, the title
 * is empty text, the other reference fields are null, the flags are false and the width is 0.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A column of a view, filled in from the view's definition.
 */
public class ColumnImpl implements Column
{
	/**
	 * Starts as empty text rather than null, so getTitle gives a usable string for a column whose
	 * definition never set a title; setTitle(null) can still make it null.
	 */
	private String title = "";
	private int width;
	private String alignment;
	private String attrName;
	private Guid guid;
	private boolean identifier;
	private boolean mainColumn;
	private boolean dxl;
	private boolean link;
	private boolean objectLevel;
	private boolean objectNumber;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public String getAlignment()
	{
		return alignment;
	}

	public void setAlignment(String alignment)
	{
		this.alignment = alignment;
	}

	public String getAttrName()
	{
		return attrName;
	}

	public void setAttrName(String attrName)
	{
		this.attrName = attrName;
	}

	public Guid getGuid()
	{
		return guid;
	}

	public void setGuid(Guid guid)
	{
		this.guid = guid;
	}

	public boolean isIdentifier()
	{
		return identifier;
	}

	/**
	 * Setter names mix the "setIs" and "set" forms, so the pair for isIdentifier is
	 * setIsIdentifier, while isMainColumn pairs with setMainColumn.
	 */
	public void setIsIdentifier(boolean identifier)
	{
		this.identifier = identifier;
	}

	public boolean isMainColumn()
	{
		return mainColumn;
	}

	public void setMainColumn(boolean mainColumn)
	{
		this.mainColumn = mainColumn;
	}

	public boolean isDXL()
	{
		return dxl;
	}

	public void setIsDXL(boolean dxl)
	{
		this.dxl = dxl;
	}

	public boolean isLink()
	{
		return link;
	}

	public void setIsLink(boolean link)
	{
		this.link = link;
	}

	public boolean isObjectLevel()
	{
		return objectLevel;
	}

	public void setObjectLevel(boolean objectLevel)
	{
		this.objectLevel = objectLevel;
	}

	public boolean isObjectNumber()
	{
		return objectNumber;
	}

	public void setObjectNumber(boolean objectNumber)
	{
		this.objectNumber = objectNumber;
	}
}
