package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A change to an object's list of children queued until the server has it: a child added at an index, or a child
 * removed.
 */
public class ChildListModification
{
	private final boolean add;
	private final int index;
	/**
	 * Settable, unlike add and index, so a queued change can be given another guid for its child.
	 */
	private Guid childGuid;

	/**
	 * Adds the child at the index (one out of range adds it last).
	 */
	public ChildListModification(Guid childGuid, int index)
	{
		this.add = true;
		this.childGuid = childGuid;
		// Stored as given, with no range check here.
		this.index = index;
	}

	/**
	 * Removes the child.
	 */
	public ChildListModification(Guid childGuid)
	{
		this.add = false;
		this.childGuid = childGuid;
		// -1 stands for a removal, which has no index; test isRemove rather than the index.
		this.index = -1;
	}

	public boolean isAdd()
	{
		return add;
	}

	public boolean isRemove()
	{
		return !add;
	}

	public int getIndex()
	{
		return index;
	}

	public Guid getChildGuid()
	{
		return childGuid;
	}

	public void setChildGuid(Guid childGuid)
	{
		this.childGuid = childGuid;
	}

	@Override
	public String toString()
	{
		return (add ? "add " + childGuid + " at " + index : "remove " + childGuid);
	}
}
