package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The operations of a session waiting to be written, first in first out. It indexes the objects the queued
 * operations refer to by object id, and counts for each object the queued operations it is the primary object of.
 */
public class OperationQueue
{
	private final LinkedList<Operation> operations = new LinkedList<Operation>();
	/**
	 * Keyed by object id, so a later instance with the same id replaces the earlier one.
	 */
	private final Map<String, HierarchyObject> index = new HashMap<String, HierarchyObject>();
	/**
	 * Identity maps: distinct instances count apart even when equal. An object referenced twice by
	 * one operation counts twice.
	 */
	private final Map<HierarchyObject, Integer> referenceCounts = new IdentityHashMap<HierarchyObject, Integer>();
	private final Map<HierarchyObject, Integer> primaryCounts = new IdentityHashMap<HierarchyObject, Integer>();

	public void add(Operation operation)
	{
		operations.addLast(operation);
		// Reading the references freezes the operation, so it can take no further references once
		// queued.
		for (Operation.Reference reference : operation.getReferences())
		{
			HierarchyObject object = reference.getModifiedObjectInstance();
			index.put(object.getGuid().getObjectId(), object);
			count(referenceCounts, object, 1);
		}
		count(primaryCounts, operation.getPrimaryObject(), 1);
	}

	/**
	 * Takes the oldest operation off the queue; an object no queued operation refers to any more leaves the index.
	 */
	public Operation removeHead()
	{
		// Throws NoSuchElementException on an empty queue.
		Operation operation = operations.removeFirst();
		count(primaryCounts, operation.getPrimaryObject(), -1);
		for (Operation.Reference reference : operation.getReferences())
		{
			HierarchyObject object = reference.getModifiedObjectInstance();
			// Removes by value because the object may have been refiled under a new id by
			// notifyGuidChange.
			if (count(referenceCounts, object, -1) == 0)
				index.values().remove(object);
		}
		return operation;
	}

	/**
	 * A missing entry counts as zero; a result of zero or less drops the entry, so the maps hold
	 * only positive counts.
	 */
	private static int count(Map<HierarchyObject, Integer> counts, HierarchyObject object, int change)
	{
		Integer count = counts.get(object);
		int newCount = (count == null ? 0 : count) + change;
		if (newCount <= 0)
			counts.remove(object);
		else
			counts.put(object, newCount);
		return newCount;
	}

	public boolean isEmpty()
	{
		return operations.isEmpty();
	}

	public void clear()
	{
		operations.clear();
		index.clear();
		referenceCounts.clear();
		primaryCounts.clear();
	}

	/**
	 * @return the queued instance of the object with the guid's object id, or null
	 */
	public HierarchyObject get(Guid guid)
	{
		return index.get(guid.getObjectId());
	}

	/**
	 * Whether a queued operation refers to an object with this object's id.
	 */
	public boolean contains(HierarchyObject object)
	{
		return index.containsKey(object.getGuid().getObjectId());
	}

	/**
	 * The distinct objects the queued operations refer to.
	 */
	public Iterator<HierarchyObject> getModifiedObjectIterator()
	{
		// A copy, so the iterator is unaffected by later add or removeHead calls.
		return new ArrayList<HierarchyObject>(referenceCounts.keySet()).iterator();
	}

	/**
	 * How many queued operations have the object as their primary object.
	 */
	public int getPrimaryReferenceCount(HierarchyObject object)
	{
		Integer count = primaryCounts.get(object);
		return count == null ? 0 : count;
	}

	/**
	 * Files an object the server has just created under its new guid instead of its temporary one.
	 */
	public void notifyGuidChange(TempGuid oldGuid)
	{
		// The object's own guid must already be the new one, since it is refiled under getGuid.
		HierarchyObject object = index.remove(oldGuid.getObjectId());
		if (object != null)
			index.put(object.getGuid().getObjectId(), object);
	}
}
