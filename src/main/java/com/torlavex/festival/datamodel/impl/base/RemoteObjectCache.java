package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The objects of a session read from its server, by object id whatever their version. The least recently used
 * are dropped past a size; they are read again when next asked for.
 */
public class RemoteObjectCache
{
	/**
	 * A put that brings the map to 10001 entries drops the least recently used one.
	 */
	private static final int MAXIMUM_SIZE = 10000;

	/**
	 * Access order (the true argument) makes get move an entry to the young end, so reading an
	 * object counts as use. The lock on every method is needed because such a get changes the map.
	 */
	private final Map<String, HierarchyObject> objects = new LinkedHashMap<String, HierarchyObject>(256, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, HierarchyObject> eldest)
		{
			return size() > MAXIMUM_SIZE;
		}
	};

	public synchronized HierarchyObject get(Guid guid)
	{
		// Keyed by object id, so all versions of one object share one slot, and putting another
		// version replaces the earlier one.
		return objects.get(guid.getObjectId());
	}

	public synchronized void put(HierarchyObject hierarchyObject)
	{
		objects.put(hierarchyObject.getGuid().getObjectId(), hierarchyObject);
	}

	public synchronized HierarchyObject remove(Guid guid)
	{
		return objects.remove(guid.getObjectId());
	}

	/**
	 * @return the cached objects, not new ones, that lie in the given document
	 */
	public synchronized List<HierarchyObject> getByDocument(Guid documentGuid)
	{
		List<HierarchyObject> inDocument = new ArrayList<HierarchyObject>();
		for (HierarchyObject hierarchyObject : objects.values())
		{
			Guid guid = hierarchyObject.getGuid();
			// Objects with a temporary guid are left out. The module check is asked of the helper
			// for the cached guid's type.
			if (!TempGuid.isTemp(guid) && GuidFactory.getGuidTypeHelper(guid).areBothInSameModule(guid, documentGuid))
				inDocument.add(hierarchyObject);
		}
		return inDocument;
	}

	public synchronized void invalidateAll(long sequence)
	{
		// Runs with the cache's lock held, including any state-change hook a subclass runs from
		// invalidate.
		for (HierarchyObject hierarchyObject : objects.values())
			InterfaceBroker.getRemoteObject(hierarchyObject).invalidate(sequence);
	}
}
