/*
 * Keeps client-side hierarchy objects and writes queued changes back to a server. Lookups go
 * through the operation queue, the locked objects, the dynamic cache and the permanent set, in
 * that order. Objects that are missing or stale are fetched through the server interface, marked
 * as updated, and then the type system is synchronized. Edits enter through queueModification,
 * which takes the objects they reference out of the dynamic cache. writeAllChanges drains the
 * queue in batches and discardAllChanges drops it; both end by releasing locks, and server
 * callbacks for locks, guids and invalidation update the shared sets.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectCache;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectCacheFactory;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.operations.AbstractTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.operations.OperationQueue;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DataObjectManagerImp implements DataObjectManager
{
    /**
     * Holds fetched objects that are neither queued nor permanent. queueModification removes
     * objects from it, and recacheAllModifiedObjects puts the non-permanent modified ones back
     * before a write.
     */
    private final RemoteObjectCache dynamicCache;
    /**
     * Objects that are kept outside the dynamic cache.
     */
    private final IdentifiableObjectSet<HierarchyObject> permanentObjects;
    /**
     * Objects the server reported as locked through notifyLockAcquired. find checks this set
     * before the caches, and releaseLocks unlocks all of them at the server in one call.
     */
    private final IdentifiableObjectSet<HierarchyObject> lockedObjects;

    private final ServerInterface serverInterface;
    private TypeSystemManager typeSystemManager;

    /**
     * Pending operations in the order they were submitted. find looks here first, so an instance
     * with pending edits wins over any cached copy with the same guid.
     */
    private final OperationQueue operationQueue;

    /**
     * Registers this manager as the callback target of the server interface and as an event
     * handler of the type-system manager, so both can report back into it.
     */
    public DataObjectManagerImp(ServerInterface serverInterface, TypeSystemManager typeSystemManager, SessionFactory.SessionParameter[] parameters)
    {
        this.permanentObjects = new IdentifiableObjectSet<HierarchyObject>();
        this.operationQueue = new OperationQueue();
        serverInterface.setObjectManager(this);
        this.typeSystemManager = typeSystemManager;
        this.serverInterface = serverInterface;
        dynamicCache = RemoteObjectCacheFactory.getFactory().makeCache();
        lockedObjects = new IdentifiableObjectSet<HierarchyObject>();
        typeSystemManager.addEventHandler(this);
    }

    /**
     * Asks the server to load the tree below obj to the given depth, then synchronizes the
     * type-system manager.
     */
    public void loadTree(final HierarchyObject obj, final int level)
    {
        serverInterface.loadTree(obj, level);
        typeSystemManager.synchronize();
    }

    /**
     * Returns a locally known object without a server round trip when its state is MODIFIED,
     * IN_SYNC or HARD_DELETED. For NOT_IN_SYNC or UNRESOLVED, the request is sent with the guid
     * carried by the local instance. A local miss also fetches. An empty response raises
     * OBJECT_NOT_FOUND. Otherwise each fetched object is marked UPDATED_FROM_SERVER, the type
     * system is synchronized, and the single object is returned.
     */
    public HierarchyObject get(Guid guid)
    {
        final HierarchyObject obj = find(guid);
        if (obj != null)
        {
            final RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
            switch(ro.getState())
            {
                case MODIFIED: return obj;
                case IN_SYNC: return obj;
                case HARD_DELETED: return obj;
                case NOT_IN_SYNC: guid = obj.getGuid();
                    break;
                case UNRESOLVED: guid = obj.getGuid();
                    break;
                // Any other state is treated as a broken invariant.
                default: throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
            }
        }
        final IdentifiableObjectSet<HierarchyObject> list = serverInterface.getObjects(Collections.singleton(guid));
        if (list.size() == 0)
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
        for (final HierarchyObject hierarchyObj : list)
        {
            final RemoteObject ro = InterfaceBroker.getRemoteObject(hierarchyObj);
            ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        }
        synchronize();
        return list.singleObject();
    }

    /**
     * Builds the result in input order, with a null placeholder for each miss and each object
     * whose remote state needs an update, and collects the guids to fetch in the same order. The
     * server is called once, and only when something is missing. For example, input [a,b,c] with b
     * stale gives [a,null,c] and a fetch of [b], then [a,b',c]. A guid absent from the response is
     * logged and its slot removed, so the result can be shorter than the input.
     */
    public List<HierarchyObject> get(final Collection<Guid> guids)
    {
        ArrayList<Guid> unloadedGuids = null;
        final ArrayList<HierarchyObject> retList = new ArrayList<HierarchyObject>(guids.size());
        for (final Guid aGuid: guids)
        {
            final HierarchyObject obj = find(aGuid);
            // A temporary guid exists only locally, so an unknown one cannot be fetched from the
            // server.
            if (obj == null && TempGuid.isTemp(aGuid))
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                        "object with temporary guid not found in data manager.");
            final RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
            if (ro == null || ro.needsUpdate())
            {
                if (unloadedGuids == null)
                    unloadedGuids = new ArrayList<Guid>();
                // A known but stale object is fetched by its remote object's guid rather than by
                // the requested one.
                final Guid guidToFetch = ro != null ? ro.getGuid() : aGuid;
                unloadedGuids.add(guidToFetch);
                retList.add(null);
            }
            else
            {
                retList.add(obj);
            }
        }
        // Every guid was satisfied locally, so there is neither a server call nor a synchronize.
        if (unloadedGuids == null)
            return retList;
        final IdentifiableObjectSet<HierarchyObject> newObjects = serverInterface.getObjects(unloadedGuids);
        for (final HierarchyObject hierarchyObj : newObjects)
        {
            final RemoteObject ro = InterfaceBroker.getRemoteObject(hierarchyObj);
            ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        }

        int unloadedObjIndex = 0;
        final ListIterator<HierarchyObject> iterator = retList.listIterator();
        while (iterator.hasNext())
        {
            HierarchyObject retObj = iterator.next();
            if (retObj == null)
            {
                // The counter advances only on null slots, so the k-th placeholder takes the k-th
                // fetched guid even after earlier slots were removed.
                final Guid retGuid = unloadedGuids.get(unloadedObjIndex++);
                retObj = newObjects.find(retGuid);
                if (retObj != null)
                    iterator.set(retObj);
                else
                {
                    LogSystem.warn(getClass(), "requested object missing from server response: {0}", retGuid);
                    iterator.remove();
                }
            }
        }

        synchronize();
        return retList;
    }

    public List<HierarchyObject> getOrdered(final Collection<Guid> guids)
    {
        // not implemented
        return null;
    }

    /**
     * Re-reads obj from the server and synchronizes the type system.
     */
    public void refresh(final HierarchyObject obj)
    {
        try
        {
            serverInterface.getObjects(Collections.<Guid>singleton(obj.getGuid()));
            synchronize();
        }
        catch(final ServerException se)
        {
            // Only NODE_NOT_FOUND is handled here: the object is then treated as hard-deleted, its
            // lock released and its cache entry dropped. Every other ServerException is rethrown.
            if (se.getReason() == ServerException.Reason.NODE_NOT_FOUND)
            {
                // Clears the lock bookkeeping first, while the object can still be reached through
                // find.
                if (obj.hasExplicitLock())
                    notifyLockReleased(obj.getGuid());
                final RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
                ro.notifyEvent(RemoteObject.Event.HARD_DELETE_WRITTEN);
                dynamicCache.remove(obj.getGuid());
            }
            else
                throw se;
        }
    }

    public ViewDefinition getView(final Guid document, final Guid view)
    {
        return serverInterface.getView(document, view);
    }

    public void loadModule(final Guid mod)
    {
        serverInterface.loadModule(mod);
    }

    public ViewContent getViewContent(final Guid document, final Guid view)
    {
        return serverInterface.getViewContent(document, view);
    }

    /**
     * Each fetch path in this class ends with this call, or with the same synchronize called
     * directly in loadTree.
     */
    public void synchronize()
    {
        typeSystemManager.synchronize();
    }

    /**
     * Asks the server for the lock and returns its GuidList. lockedObjects is changed only by
     * notifyLockAcquired, notifyLockReleased and releaseLocks, not here.
     */
    public GuidList obtainLock(final HierarchyObject obj, final Guid attributeDefinition, final LockInfo.LockType lockType)
            throws ObjectLockFailedException
    {
        return serverInterface.lockObject(obj, attributeDefinition, lockType);
    }

    public void releaseLock(final HierarchyObject obj)
    {
        serverInterface.unlockObject(obj);
    }

    /**
     * Sends a copy of the tracked set to the server in one call. Only the objects the server
     * reports as unlocked are dropped from lockedObjects. If the call throws, unlockedObjects
     * stays null, every object stays tracked, and the exception still propagates.
     */
    public void releaseLocks()
    {
        if (!lockedObjects.isEmpty())
        {
            Collection<HierarchyObject> unlockedObjects = null;
            try
            {
                unlockedObjects = serverInterface.unlockObjects(new ArrayList<HierarchyObject>(lockedObjects));
            }
            finally
            {
                if (unlockedObjects != null && !unlockedObjects.isEmpty())
                    lockedObjects.removeAll(unlockedObjects);
            }
        }
    }

    /**
     * Node creates and node modifies can be merged per object; any other operation type ends a
     * rollup run.
     */
    private boolean isRollupStarter(final Operation op)
    {
        final Operation.OperationType type = op.getType();
        return type.isNodeModify() || type.isNodeCreate();
    }

    /**
     * Writes all queued operations to the server in queue order. Consecutive node creates and
     * modifies are rolled up per object and written as a batch (creates first, then modifies);
     * tree operations between them are written as their own batch. Locks are released afterwards.
     */
    public void writeAllChanges()
    {
        // With nothing queued, locks are still released, so locks taken without any edits are
        // freed.
        if(this.operationQueue.isEmpty())
        {
            releaseLocks();
            return;
        }
        try
        {
            // Puts modified, non-permanent objects back into the dynamic cache, because
            // queueModification removed them from it.
            recacheAllModifiedObjects();

            // Both maps are keyed by object id. creates keeps insertion order, so new objects are
            // created in queue order. modifies is a HashMap, so the modify batch follows no set
            // order.
            final Map<String, Operation> creates = new LinkedHashMap<String, Operation>();
            final Map<String, Operation> modifies = new HashMap<String, Operation>();
            final List<Operation> treeOperations = new ArrayList<Operation>();
            // Tells whether the open run holds node operations (true) or tree operations (false);
            // a change of kind flushes the other batch first. For example, [tree1, modA, createB,
            // modA, tree2] writes [tree1], then creates {B}, then modifies {A with the second
            // modify rolled in}, then [tree2].
            boolean rollupPhase = false;
            while (!operationQueue.isEmpty())
            {
                final Operation curOperation = operationQueue.removeHead();
                if (rollupPhase)
                {
                    if (isRollupStarter(curOperation))
                        addRollupOperation(creates, modifies, curOperation);
                    else
                    {
                        // A tree operation ends the node run: the creates batch is written before
                        // the modifies batch, then both maps are emptied.
                        executeOperations(new ArrayList<Operation>(creates.values()));
                        executeOperations(new ArrayList<Operation>(modifies.values()));
                        creates.clear();
                        modifies.clear();
                        treeOperations.add(curOperation);
                        rollupPhase = false;
                    }
                }
                else
                {
                    if (isRollupStarter(curOperation))
                    {
                        // Flushes the pending tree run, which may be empty, before starting a
                        // rollup run.
                        executeOperations(treeOperations);
                        addRollupOperation(creates, modifies, curOperation);
                        rollupPhase = true;
                    }
                    else
                    {
                        treeOperations.add(curOperation);
                    }
                }
            }
            // Whichever run is still open when the queue empties is written here.
            if (rollupPhase)
            {
                executeOperations(new ArrayList<Operation>(creates.values()));
                executeOperations(new ArrayList<Operation>(modifies.values()));
            }
            else
            {
                executeOperations(treeOperations);
            }
        }
        finally
        {
            // Locks are released even when a write throws. Operations already taken off the queue
            // are not put back.
            releaseLocks();
        }
    }

    /**
     * Treats every operation in the list as having the scope of the first one, which the batching
     * in writeAllChanges keeps true. TREE sends the tree change, then tells each source parent
     * that the child was removed and each target parent that it was added. NODE_MODIFY sends the
     * modifies. NODE_CREATE sends the creates, re-keys the queue, the cache and dependent guids
     * from the temporary guids, then notifies parents. Each scope marks last modifications before
     * its server call.
     */
    private void executeOperations(final List<Operation> operations)
    {
        if (null == operations || operations.isEmpty())
            return;
        final Operation.OperationType opType = operations.get(0).getType();
        switch (opType.getScope())
        {
            case TREE:
                notifyLastModifies(operations);
                this.serverInterface.modifyTree(operations);
                for (final Operation operation : operations)
                {
                    final AbstractTreeOperation treeOp = (AbstractTreeOperation) operation;
                    HierarchyObject parent;
                    parent = treeOp.getFromParent();
                    if (parent != null)
                        parent.notifyChildRemovedAtServer(operation.getPrimaryObject());
                    parent = treeOp.getToParent();
                    if (parent != null)
                        parent.notifyChildAddedAtServer(operation.getPrimaryObject(), true);
                }
                break;
            case NODE_MODIFY:
                notifyLastModifies(operations);
                this.serverInterface.modifyObjects(operations);
                break;
            case NODE_CREATE:
                {
                    // Records each object's temporary guid before the server call, so the old key
                    // is still at hand afterwards to re-key the queue, the cache and the dependent
                    // guids.
                    final Map<TempGuid, HierarchyObject> oldGuidMap = new HashMap<TempGuid, HierarchyObject>(operations.size());
                    for (final Operation op : operations)
                    {
                        final HierarchyObject objToCreate = op.getPrimaryObject();
                        oldGuidMap.put((TempGuid)objToCreate.getGuid(), objToCreate);
                    }
                    notifyLastModifies(operations);
                    this.serverInterface.createObjects(operations);
                    final Set<String> createdObjIdSet = new HashSet<String>(operations.size());
                    for (final Map.Entry<TempGuid, HierarchyObject> entry: oldGuidMap.entrySet())
                    {
                        final TempGuid tempGuid = entry.getKey();
                        final HierarchyObject createdObject = entry.getValue();
                        this.operationQueue.notifyGuidChange(tempGuid);
                        // Removing the entry by its temporary guid and putting the same instance
                        // back files it under the guid the object now carries.
                        final HierarchyObject cachedInstance = this.dynamicCache.remove(tempGuid);
                        if (cachedInstance != null)
                            this.dynamicCache.put(cachedInstance);
                        createdObject.updateDependentGuids(tempGuid);
                        createdObjIdSet.add(createdObject.getGuid().getObjectId());
                    }
                    // Parents are notified only after every guid is updated. false is passed here,
                    // where tree moves pass true.
                    for (final Operation op : operations)
                    {
                        final CreateObjectOperation createOp = (CreateObjectOperation)op;
                        HierarchyObject parent =  createOp.getParent();
                        parent.notifyChildAddedAtServer(op.getPrimaryObject(), false);
                    }
                    break;
                }
            default:
                // Only TREE, NODE_MODIFY and NODE_CREATE are accepted; any other scope is an
                // invariant failure.
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION
                        ,"unrecognised or invalid modification scope for operation: "+opType);
        }
        // The list is cleared after writing so the caller's treeOperations collection starts empty
        // for the next batch. This matters because writeAllChanges reuses it across batches.
        operations.clear();
    }

    /**
     * Each modified non-permanent object is removed by guid and then put, so the cache holds the
     * queued instance rather than an older one with the same guid.
     */
    private void recacheAllModifiedObjects()
    {
        for(final Iterator<HierarchyObject> objIter = this.operationQueue.getModifiedObjectIterator(); objIter.hasNext();)
        {
            final HierarchyObject modObject = objIter.next();
            if (this.permanentObjects.contains(modObject))
                continue;
            this.dynamicCache.remove(modObject.getGuid());
            this.dynamicCache.put(modObject);
        }
    }

    /**
     * Runs before the server call in each scope, so ALL_MODIFICATIONS_WRITTEN is sent just ahead
     * of the write itself.
     */
    private void notifyLastModifies(final Collection<Operation> operations)
    {
        for(final Operation operation : operations)
        {
            final HierarchyObject obj = operation.getPrimaryObject();
            final int primaryOperationRefCount = this.operationQueue.getPrimaryReferenceCount(obj);
            // no further queued operation has this object as its primary object,
            // so the operations now being written are its last ones
            if (primaryOperationRefCount <= 0)
            {
                final RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
                ro.notifyEvent(RemoteObject.Event.ALL_MODIFICATIONS_WRITTEN);
            }
        }
    }

    /**
     * Operations for the same object id are merged into the first root found, with creates checked
     * before modifies. For example, create X followed by modify X yields one create root with the
     * modify rolled into it, which is written in the create batch. An operation with no root
     * becomes a root by its scope; any other scope is an invariant failure.
     */
    private void addRollupOperation(final Map<String, Operation> creates, final Map<String, Operation> modifies, final Operation operation)
    {
        final String key = operation.getPrimaryObject().getGuid().getObjectId();
        Operation rollupRoot;
        if ((rollupRoot = creates.get(key)) != null)
            rollupRoot.addRollupOperation(operation);
        else if ((rollupRoot = modifies.get(key))!= null)
            rollupRoot.addRollupOperation(operation);
        else switch (operation.getType().getScope())
            {
                case NODE_MODIFY:
                    modifies.put(key, operation);
                    break;
                case NODE_CREATE:
                    creates.put(key, operation);
                    break;
                default:
                    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
            }
    }

    /**
     * Permanent objects are an error. Objects referenced by queued operations are only logged and
     * not cached, matching queueModification, which keeps them out of the dynamic cache. Any other
     * object is bound to this manager and cached.
     */
    public void introduce(final HierarchyObject hierarchyObject)
    {
        if (this.permanentObjects.contains(hierarchyObject))
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    "object in permanent cache cannot be added to dynamic cache");
        if (this.operationQueue.contains(hierarchyObject))
            LogSystem.warn(this.getClass(), "object referenced in operation queue cannot be added to dynamic cache.");
        else
        {
            hierarchyObject.setDataManager(this);
            this.dynamicCache.put(hierarchyObject);
        }
    }

    /**
     * Adds to the dynamic cache's list every permanent object whose guid is in the same module as
     * the document. Unlike find, it does not consult queued or locked objects.
     */
    public List<HierarchyObject> findIfCachedByDoc(final Guid document)
    {
        final List<HierarchyObject> results = this.dynamicCache.getByDocument(document);
        for(final Iterator<HierarchyObject> iterator = this.permanentObjects.iterator(); iterator.hasNext();)
        {
            final HierarchyObject hierarchyObject = iterator.next();
            final Guid hoGuid = hierarchyObject.getGuid();
            if (GuidFactory.getGuidTypeHelper(hoGuid).areBothInSameModule(hoGuid, document))
                results.add(hierarchyObject);
        }
        return results;
    }

    /**
     * Looks only in the dynamic cache and then the permanent set, so objects held only by the
     * queue or the lock set are not returned.
     */
    public HierarchyObject findIfCached(final Guid guid)
    {
        HierarchyObject obj = null;
        obj = this.dynamicCache.get(guid);
        if (obj != null)
            return obj;
        obj = this.permanentObjects.find(guid);
        return obj;
    }

    /**
     * Returns the first match from the queue, the locked objects, the dynamic cache and the
     * permanent set, in that order, or null. It never contacts the server.
     */
    public HierarchyObject find(final Guid guid)
    {
        HierarchyObject obj = null;
        obj = this.operationQueue.get(guid);
        if (obj != null)
            return obj;
        obj = lockedObjects.find(guid);
        if (obj != null)
            return obj;

        obj = this.dynamicCache.get(guid);
        if (obj != null)
            return obj;
        obj = this.permanentObjects.find(guid);
        return obj;
    }

    public void addPermanentObject(final HierarchyObject permanentObject)
    {
        permanentObjects.add(permanentObject);
    }

    public void removePermanentObject(final HierarchyObject permanentObject)
    {
        permanentObjects.remove(permanentObject);
    }

    public void removeCachedObject(final Guid cachedObject)
    {
        this.dynamicCache.remove(cachedObject);
    }

    /**
     * Creates a local object under a new temporary guid in the repository taken from the kind's
     * guid; nothing is sent to the server or queued here. The container is the parent itself when
     * it is a ContainerObject, otherwise the parent's container.
     */
    public HierarchyObject createObject(final HierarchyObject parent, final Kind kind)
    {
        final String repositoryId = UrnUtils.getRepositoryIdFromGuid(kind.getGuid());
        final HierarchyObject newObj = serverInterface.createLocalHierarchyObject(new TempGuid(repositoryId), kind.getBaseType());
        newObj.setParentGuid(parent.getGuid());
        newObj.setKind(kind);
        if (parent instanceof ContainerObject)
            newObj.setContainerGuid(parent.getGuid());
        else
            newObj.setContainerGuid(parent.getContainer().getGuid());
        return newObj;
    }

    /**
     * Adds the attribute definition to its container if the container is known locally.
     */
    public void notifySpecializedAttributeCreate(final AttributeDefinition ad, final Guid containerGuid)
    {
        final ContainerObject container = (ContainerObject)find(containerGuid);
        if (container != null)
            container.addSpecializedAttributeDefinition(ad);
    }

    /**
     * Same lookup as notifySpecializedAttributeCreate, applied to kinds.
     */
    public void notifySpecializedKindCreate(final Kind kind, final Guid containerGuid)
    {
        final ContainerObject container = (ContainerObject)find(containerGuid);
        if (container != null)
            container.addSpecializedKind(kind);
    }

    /**
     * Guids with version 0 are ignored. Any other guid is passed to the remote object of the local
     * object it finds.
     */
    public void notifyServerGuid(final Guid guid)
    {
        if (guid.getVersion() ==0)
            return;
        //assume the guid the server gave is attached to the same object as the
        // first one we told it
        final HierarchyObject cachedObject = find(guid);
        if (cachedObject != null)
        {
            RemoteObject ro = InterfaceBroker.getRemoteObject(cachedObject);
            ro.notifyServerGuid(guid);
        }
    }

    public void notifyServerGuids(final Collection<Guid> guids)
    {
        for (final Guid guid : guids)
        {
            notifyServerGuid(guid);
        }
    }

    /**
     * Queues an operation and drops its referenced objects from the dynamic cache. Fails if a
     * referenced object is already queued as a different instance.
     */
    public void queueModification(final Operation operation)
    {
        for (final Operation.Reference ref : operation.getReferences())
        {
            final HierarchyObject opObject = ref.getModifiedObjectInstance();
            final HierarchyObject queuedObject = this.operationQueue.get(opObject.getGuid());
            if (queuedObject != null)
            {
                // Compared by identity: an equal guid on a different instance is refused, so edits
                // to one object stay on one instance.
                if (opObject != queuedObject)
                    throw new DataModelException(DataModelException.Reason.CANNOT_CHANGE_DIFFERENT_OBJECT_INSTANCE);
            }
            // Leaves the queue as the only holder of the object until recacheAllModifiedObjects
            // puts it back at write time.
            this.dynamicCache.remove(opObject.getGuid());
        }
        this.operationQueue.add(operation);
    }

    /**
     * Drops every modified object from the dynamic cache, so later lookups do not return their
     * edited instances from it. Permanent objects are instead marked as written and refreshed from
     * the server in place. Locks are released even if a refresh throws, but the queue is then not
     * cleared.
     */
    public void discardAllChanges()
    {
        try
        {
            for(final Iterator<HierarchyObject> iter = this.operationQueue.getModifiedObjectIterator(); iter.hasNext();)
            {
                final HierarchyObject ho = iter.next();
                dynamicCache.remove(ho.getGuid());
                if (this.permanentObjects.contains(ho))
                {
                    final RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
                    ro.notifyEvent(RemoteObject.Event.ALL_MODIFICATIONS_WRITTEN);
                    this.refresh(ho);
                }
            }
            this.operationQueue.clear();
        }
        finally
        {
            this.releaseLocks();
        }
    }

    /**
     * Ignored when the object is not known locally, so only objects present here are tracked as
     * locked.
     */
    public void notifyLockAcquired(final Guid guid, final LockInfo.LockType lockType, final LockId lockId)
    {
        final HierarchyObject obj = find(guid);
        if (obj == null)
            return;
        this.lockedObjects.add(obj);
        obj.setLockType(lockType, lockId);
    }

    /**
     * Removes the guid from the lock set before the lookup, so find no longer sees it there; the
     * lock type is cleared on whatever instance find then returns.
     */
    public void notifyLockReleased(final Guid guid)
    {
        this.lockedObjects.remove(guid);
        final HierarchyObject obj = find(guid);
        if (obj == null)
            return;
        obj.setLockType(LockInfo.LockType.NONE, null);
    }

    /**
     * Passes the sequence to the dynamic cache and to each permanent object's remote object;
     * queued and locked-only objects are not touched here.
     */
    public void invalidateAll(final long sequence)
    {
        this.dynamicCache.invalidateAll(sequence);
        for (final Iterator<HierarchyObject> iterator = this.permanentObjects.iterator(); iterator.hasNext();)
        {
            final HierarchyObject ho = iterator.next();
            final RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
            ro.invalidate(sequence);
        }
    }

    /**
     * A server-side search that returns the guid of the next match. Despite sharing the name, it
     * does not consult the local stores.
     */
    public Guid find(final Guid documentId, final Guid viewId, final String searchTerm, final Guid startObject, final Guid endObject, final boolean isRegExp, final boolean matchCase, final ViewContent content, final boolean backwards)
    {
        return this.serverInterface.findNext(documentId, viewId, searchTerm, startObject, endObject, isRegExp, matchCase, content, backwards);
    }

    /**
     * Delegates to the server interface; unlike the fetch paths above, no synchronize follows.
     */
    public void getDeferredData(final List<Guid> requiredObjects, final Guid view)
    {
        this.serverInterface.getDeferredData(requiredObjects, view);
    }
}
