package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.ViewContentElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a document through a view: its objects, their view elements in the same order, the view row the page
 * starts at and, for a page around a target object, the target's row.
 */
public class PageContent
{
	/**
	 * Kept parallel to childNodes: the element at each index describes the node at the same index.
	 * Final, so it is refilled in place, never replaced.
	 */
	private final List<ViewContentElement> objectViewInfo = new ArrayList<ViewContentElement>();
	/**
	 * Unlike objectViewInfo, this list can be swapped out whole by setChildNodes.
	 */
	private List<HierarchyObject> childNodes = new ArrayList<HierarchyObject>();
	private int startIndex;
	/**
	 * Only meaningful for a page built around a target object.
	 */
	private int targetIndex;

	public List<ViewContentElement> getObjectViewInfo()
	{
		return objectViewInfo;
	}

	public List<HierarchyObject> getChildNodes()
	{
		return childNodes;
	}

	public void setChildNodes(List<HierarchyObject> childNodes)
	{
		this.childNodes = childNodes;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public int getTargetIndex()
	{
		return targetIndex;
	}

	public void setTargetIndex(int targetIndex)
	{
		this.targetIndex = targetIndex;
	}
}
