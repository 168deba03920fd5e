package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemEventHandler;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;

import java.util.Collection;
import java.util.List;

/**
 * The objects of a data model session: found in what is cached, else read from the server; the changes made to
 * them queued, then written together.
 */
public interface DataObjectManager extends ObjectManager, TypeSystemEventHandler
{
	/**
	 * The object, read from the server if it is not cached or its copy is stale.
	 */
	HierarchyObject get(Guid guid);

	/**
	 * The objects in the order of the guids, those to read asked of the server in one call; an object the
	 * server does not return is left out.
	 */
	List<HierarchyObject> get(Collection<Guid> guids);

	HierarchyObject findIfCached(Guid guid);

	List<HierarchyObject> findIfCachedByDoc(Guid documentGuid);

	void refresh(HierarchyObject hierarchyObject);

	/**
	 * Throws ObjectLockFailedException when someone else holds the lock; the exception carries the
	 * holder and the date.
	 */
	GuidList obtainLock(HierarchyObject hierarchyObject, Guid attributeDefinition, LockInfo.LockType lockType)
			throws ObjectLockFailedException;

	void releaseLock(HierarchyObject hierarchyObject);

	/**
	 * A queued change reaches the server only through writeAllChanges; discardAllChanges drops it.
	 */
	void queueModification(Operation operation);

	/**
	 * A new local object of the kind below the parent, with a temporary guid.
	 */
	HierarchyObject createObject(HierarchyObject parent, Kind kind);

	void removeCachedObject(Guid guid);

	ViewDefinition getView(Guid document, Guid view);

	ViewContent getViewContent(Guid document, Guid view);

	/**
	 * Searches the view on the server; the server marks the elements it compared in the content.
	 */
	Guid find(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject, boolean isRegExp,
			boolean matchCase, ViewContent content, boolean backwards);

	/**
	 * Asks for the data left deferred on the objects when the view was read.
	 */
	void getDeferredData(List<Guid> requiredObjects, Guid view);

	void addPermanentObject(HierarchyObject permanentObject);

	void removePermanentObject(HierarchyObject permanentObject);

	void writeAllChanges();

	void discardAllChanges();

	/**
	 * The sequence goes to each object's invalidate; RemoteObjectImp does not compare it with
	 * anything.
	 */
	void invalidateAll(long sequence);
}
