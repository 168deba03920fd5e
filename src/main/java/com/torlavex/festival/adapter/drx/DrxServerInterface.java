/*
 * Connects the data model's server interface to a remote repository through one DrxComms
 * connection. Most read calls follow the same pattern: fetch a result, check its status or leading
 * element, pass an iterator to a Drx builder that updates objects in the object manager and type
 * system accessor, and close the result in a finally block. Write calls first serialize operations
 * or type-system objects into a stream, send it, and then feed the server's reply back through the
 * same builders. The two managers come from setters and must be set before any call that builds or
 * updates objects. Several interface methods do nothing, return null or throw.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.ViewContentImpl;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Marked not thread safe: the setters replace the manager references without synchronization, and
 * every request goes through the same DrxComms instance, so an instance should be used from one
 * thread at a time.
 */
@NotThreadSafe
class DrxServerInterface implements ServerInterface, DrxConstants {
	
    /**
     * The connection's URL string serves as the instance name, not the repository id passed to the
     * constructor.
     */
    @Override
    public String getInstanceName(){
        return comms.getUrlString();
    }
    
    /**
     * Receives the hierarchy objects, kinds and attribute definitions that the builders create or
     * update; it stays null until setObjectManager is called.
     */
    private ObjectManager objectManager;
    public void setObjectManager(ObjectManager mgr) { objectManager = mgr; }
    
    /**
     * Type-system side of every builder call; the create methods also register new kinds,
     * definitions and types here. It stays null until setTypeSystemManager is called.
     */
    private TypeSystemAccesser typeSystemManager;
    public void setTypeSystemManager(TypeSystemAccesser mgr) { typeSystemManager = mgr; }
    /**
     * Every server request and the connection lifecycle (close, suspend, keepAlive) go through
     * this one instance.
     */
    private final DrxComms comms;
    private final String repositoryId;
    /**
     * Fresh connection: the URL is derived from the repository id, and the credentials go straight
     * to DrxComms.
     */
    DrxServerInterface(String repId, String username, String password) {
        String url = UrnUtils.getUrlFromRepository(repId);
        this.comms = new DrxComms(url, username, password);
        this.repositoryId = repId;
    }
    
    /**
     * Resumes from an existing ServerContext, such as the one suspend() returns, so no URL or
     * credentials are needed.
     */
    DrxServerInterface(ServerContext context, String repId) {
        this.comms = new DrxComms(context);
        this.repositoryId = repId;
    }
    
    @Override
    public Guid getDatabaseRootNodes() {
        return comms.getDatabaseRootNodes();
    }
    
    @Override
    public void setupHomeDatabase(Database homeDatabase) {
        // Starts as null so the finally block closes only a result that was actually obtained; if
        // the comms call throws, there is nothing to close.
        DrxServerResult result = null;
        try {
            result = comms.getHomeDatabaseBaseInformation();
            // Any status other than DATASET becomes an AdapterException before the builder reads
            // anything, and the finally block still closes the result.
            if(result.getStatus() != DrxServerResult.Status.DATASET) {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
            // Reads the children below the top element, whereas updateBaseInformation hands its
            // builder the iterator at the current element.
            DrxDatabaseBuilder.setupHomeDatabase(result.getChildIterator(), homeDatabase, objectManager, typeSystemManager);
            
        } finally {
            if (result != null) { result.close(); }
        }
    }
    
    @Override
    public void updateBaseInformation(Database database) {
        DrxServerResult result = null;
        try {
            result = comms.getServerBaseInformation(database.getGuid());
            if(result.getStatus() != DrxServerResult.Status.DATASET) {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
            // Uses getIterator, not getChildIterator, so the builder starts at the current element
            // rather than at its first child.
            DrxDatabaseBuilder.updateBaseInformation(result.getIterator(), database, typeSystemManager);
        } finally {
            if(result != null) { result.close(); }
        }
    }
    
    @Override
    public void loadTree(HierarchyObject parent, int depth) {
        DrxServerResult result = null;
        try {
            // The depth limit is passed to the server unchanged, and the builder updates the
            // objects found in whatever subtree comes back.
            result = comms.getDepthLimitedTree(parent.getGuid(), depth);
            if(result.getStatus() != DrxServerResult.Status.DATASET) {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
            DrxHierarchyObjectBuilder.updateObjects(result.getChildIterator(), objectManager, typeSystemManager);
        } finally {
            if (result != null) { result.close(); }
        }
    }
    
    @Override
    public IdentifiableObjectSet<HierarchyObject> getObjects(Collection<Guid> ids) {
        DrxServerResult result = null;
        try {
            result = comms.getNodes(ids);
            if(result.getStatus() != DrxServerResult.Status.DATASET) {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
            // The returned set is whatever the builder produced from the server's nodes, read
            // before the finally block closes the result.
            return DrxHierarchyObjectBuilder.updateObjects(result.getChildIterator(), objectManager, typeSystemManager);
        } finally {
            if (result != null) { result.close(); }
        }
    }
    
    @Override
    public GuidList lockObject(HierarchyObject anObject, Guid attributeDefinition, LockInfo.LockType lockType) {
        // A NONE lock type returns at once, so no request is sent to the server.
        if(lockType == LockInfo.LockType.NONE) {
            return GuidList.EMPTY_LIST;
        }
        
        DrxServerResult result = null;
        try {
            result = comms.lockNodes(anObject.getGuid(), lockType);
            // Lock state is applied to managed objects through DrxLockBuilder instead of being
            // returned to the caller.
            DrxLockBuilder.updateAquireLocks(result.getIterator(), objectManager, typeSystemManager);
        } finally {
            if(result != null) {
                result.close();
            }
        }
        /* Returns an empty list for now.
         */
        return GuidList.EMPTY_LIST;
    }

    @Override
    public void unlockObject(HierarchyObject anObject) {
        // Delegates to the bulk form and discards its returned collection.
        unlockObjects(Collections.singletonList(anObject));
    }
        
    @Override
    public Collection<HierarchyObject> unlockObjects(Collection<HierarchyObject> objects) {
        // Builds one BULK_UNLOCK element of type "node" with an OBJECT child per guid. For two
        // objects it becomes BULK_UNLOCK{OBJECT(g1), OBJECT(g2)}; an empty collection still sends
        // the element with no children.
        DrxStream stream = new DrxStream();
        stream.openElement(Element.BULK_UNLOCK);
        stream.writeAttribute(Attribute.TYPE, "node");
        for(HierarchyObject obj : objects) {
            stream.openElement(Element.OBJECT);
            stream.writeAttribute(obj.getGuid());
            stream.closeElement();
        }
        stream.closeElement();
        DrxServerResult result = null;
        try {
            result = comms.sendRequest(Transaction.RELEASE_LOCKS, stream);
            DrxLockBuilder.updateReleaseLocks(result.getIterator(), objectManager, typeSystemManager);
        } finally {
            if(result != null) {
                result.close();
            }
        }
        // This runs only after the reply is processed without an exception, and it clears each
        // object's local lock even if the release builder left it unchanged.
        for(HierarchyObject obj : objects ) {
            obj.setLockType(LockInfo.LockType.NONE, null);
        }
        // Returns a new set filled from the input objects, not the caller's collection.
        IdentifiableObjectSet<HierarchyObject> allObjects = new IdentifiableObjectSet<>();
        allObjects.addAll(objects);
        return allObjects;
    }
    

    @Override
    public void createObjects(List<Operation> ops) {
        LogSystem.debug(getClass(), "createObjects");
        DrxServerResult result = null;
        try {
            // Each operation becomes a sub-command in one compound request, and openSubCommand
            // hands back the correlation id that the matching reply will carry.
            DrxCompoundCommandStream stream = new DrxCompoundCommandStream();
            HashMap<Integer, HierarchyObject> txMap = new HashMap<>();
            for(Operation operation : ops) {
                // Rejects the whole batch before anything is sent, even if earlier operations were
                // valid.
                if(operation.getType() != Operation.OperationType.CREATE) {
                    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "non create operation sent to createObjects");
                }
                // getTransaction picks CREATE_CONTAINER for ContainerObject primaries and
                // CREATE_OBJECT for all others.
                Transaction tx = getTransaction(operation);
                int txId = stream.openSubCommand(tx, operation.getPrimaryObject().getGuid());
                DrxHierarchyObjectBuilder.writeCreate(stream, (CreateObjectOperation)operation);
                stream.closeSubCommand();
                
                // Replies are matched to local objects by this id rather than by their position in
                // the reply.
                txMap.put(txId, operation.getPrimaryObject());
            }
            
            result = comms.compoundCommand(stream);
            
            DrxCommandResultIterator cmdIterator = new DrxCommandResultIterator(result);
            while(cmdIterator.hasElement()) {
                HierarchyObject obj = txMap.get(cmdIterator.getCorrelationId());
                // Throwing here leaves earlier replies in the loop already applied and introduced.
                if(obj == null){
                    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unknown correlation id:" + cmdIterator.getCorrelationId());
                }
                // Server data is applied first, so the object manager is introduced to an object
                // that already reflects the reply.
                DrxHierarchyObjectBuilder.updateObject(cmdIterator.getDataSetIterator(), obj, objectManager, typeSystemManager);

                objectManager.introduce(obj);

                // Advances to the next sub-command result; without this call hasElement would keep
                // seeing the same element.
                cmdIterator.getNext();
            }
        } finally {
            if(result != null) { result.close(); }
        }
        
    }
    
    @Override
    public void modifyTree(List<Operation> ops) {
        LogSystem.debug(getClass(), "modifyTree");
        DrxServerResult result = null;
        try {
            DrxCompoundCommandStream stream = new DrxCompoundCommandStream();
            // Maps each correlation id to the updater its writer returned; that updater later
            // interprets the reply for the sub-command.
            HashMap<Integer, DrxCommandUpdater> txMap = new HashMap<>();
            for(Operation operation : ops) {
                Transaction tx = getTransaction(operation);
                Integer txId = stream.openSubCommand(tx, operation.getPrimaryObject().getGuid());
                
                LogSystem.debug(getClass(), "{0}:{1}", tx.getXmlTag(), operation.getPrimaryObject().getGuid());
                
                switch(tx) {
                // Besides writing the purge, this marks the object HARD_DELETE_WRITTEN and reports
                // any explicit lock as released. It does so while the stream is built, before
                // compoundCommand runs, so these local effects remain even if the request fails.
                case PURGE:
                    txMap.put(txId, DrxTreeModificationBuilder.writePurge(stream, operation));
                    HierarchyObject obj = operation.getPrimaryObject();
                    RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
                    ro.notifyEvent(RemoteObject.Event.HARD_DELETE_WRITTEN);
                    if(obj.hasExplicitLock()){
                        objectManager.notifyLockReleased(obj.getGuid());
                    }
                    break;
                case SOFT_DELETE:
                    txMap.put(txId, DrxTreeModificationBuilder.writeSoftDelete(stream, operation));
                    break;
                case MOVE_TREES:
                    txMap.put(txId, DrxTreeModificationBuilder.writeMove(stream, operation));
                    break;
                // Single-node and tree undeletes share one writer; the transaction chosen by
                // getTransaction is what distinguishes them.
                case UNDELETE_NODE:
                case UNDELETE_TREE:
                    txMap.put(txId, DrxTreeModificationBuilder.writeUndelete(stream, operation));
                    break;
                    // Any other transaction, for example CREATE_OBJECT from a create operation,
                    // throws before compoundCommand is called, so nothing is sent.
                    default:
                        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unknown transaction in modifyTree()");
                }
                stream.closeSubCommand();
                
            }
            result = comms.compoundCommand(stream);
            
            DrxCommandResultIterator cmdIterator = new DrxCommandResultIterator(result);
            while(cmdIterator.hasElement()) {
                DrxCommandUpdater updater = txMap.get(cmdIterator.getCorrelationId());
                // Each updater handles its own reply, so result processing varies by operation
                // type.
                updater.handleResult(cmdIterator, objectManager, typeSystemManager);
                cmdIterator.getNext();
            }
            
        } finally {
            if(result != null) {
                result.close();
            }
        }
    }
    
    @Override
    public void modifyObjects(List<Operation> ops) {
        LogSystem.debug(getClass(), "modifyObjects");
        DrxServerResult result = null;
        try {
            DrxCompoundCommandStream stream = new DrxCompoundCommandStream();
            for(Operation operation : ops) {
                // Only operations whose type has NODE_MODIFY scope are accepted; any other type
                // aborts before sending.
                if(operation.getType().getScope() != Operation.OperationType.Scope.NODE_MODIFY) {
                    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "non value changes to modifyObjects.");
                }
                // No correlation map is kept here; each reply dataset goes to updateObjects, which
                // updates whatever objects it builds from that dataset.
                stream.openSubCommand(Transaction.MODIFY_NODE);
                DrxHierarchyObjectBuilder.writeModify(stream, operation);
                stream.closeSubCommand();
            }
            result = comms.compoundCommand(stream);
            
            DrxCommandResultIterator cmdIterator = new DrxCommandResultIterator(result);
            while(cmdIterator.hasElement()) {
                DrxHierarchyObjectBuilder.updateObjects(cmdIterator.getDataSetIterator(), objectManager, typeSystemManager);
                cmdIterator.getNext();
            }
        } finally {
            if(result != null) {
                result.close();
            }
        }
    }

    @Override
    public void close() {
        comms.close();
    }
    
    @Override
    public ServerContext suspend() {
        // The returned context can be handed to the ServerContext constructor to resume.
        return comms.suspend();
    }
    
    @Override
    public void keepAlive() {
        comms.keepAlive();
    }
    
    @Override
    public HierarchyObject createLocalHierarchyObject(Guid guid, Kind.KindType kindType) {
        // Builds a local object only, with no server request.
        return DrxHierarchyObjectBuilder.create(guid, kindType, objectManager);
    }

    @Override
    public void getKinds(Collection<Guid> kindGuids) {
    	DrxServerResult result = null;
    	try {
    	
    		result = comms.getKinds(kindGuids);
    		// Steps into the reply and requires KIND_SET as its element; the builder then reads
    		// the set's children.
    		result.gotoChildren();
    		result.assertElement(Element.KIND_SET);
    		DrxKindBuilder.updateObjects(result.getChildIterator(), objectManager, typeSystemManager);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }
    
    @Override
    public void getAttributeDefinitions(Collection<Guid> attrdefGuids) {
    	DrxServerResult result = null;
    	try {
    	
    		result = comms.getAttributeDefinitions(attrdefGuids);
    		result.gotoChildren();
    		result.assertElement(Element.ATTRIBUTE_DEFINITION_SET);
    		DrxAttributeDefinitionBuilder.updateObjects(result.getChildIterator(), objectManager, typeSystemManager);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }
    
    @Override
    public void getAttributeTypes(Collection<Guid> attrtypeGuids){
    	DrxServerResult result = null;
    	try {
    	
    		result = comms.getAttributeTypes(attrtypeGuids);
    		result.gotoChildren();
    		result.assertElement(Element.ATTRIBUTE_TYPE_SET);
    		// The attribute type builder takes no object manager, so types are updated only
    		// through the type system accessor.
    		DrxAttributeTypeBuilder.updateObjects(result.getChildIterator(), typeSystemManager);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }
    
    @Override
    public Collection<Guid> getServerKindSet(Guid hintDatabase) {
    	return comms.getServerKindSet(hintDatabase);
    }
    
    @Override 
    public void createKind(Kind newKind) {
    	DrxServerResult result = null;
    	try {
        		
        	// The same serialized kind is sent with either a global or an implicit transaction,
        	// depending on isGlobal.
        	DrxStream stream = DrxKindBuilder.writeChanges(newKind);
        	if(newKind.isGlobal()){
        		result = comms.sendRequest(Transaction.CREATE_KINDS, stream);
        		result.gotoChildren();
        		// For a global kind, the reply's child must be KIND; it updates newKind, which is
        		// then registered with the type system.
        		result.assertElement(Element.KIND);
        		DrxKindBuilder.updateObject(result.getIterator(), newKind, objectManager, typeSystemManager);
        		typeSystemManager.addKind(newKind);
        	}
        	else{
        		
                result = comms.sendRequest(Transaction.CREATE_IMPLICIT_KIND, stream);
                
                // The implicit reply is scanned child by child: the KIND element updates and
                // registers newKind, and the builder's comment below covers every other element.
                XmlResultIterator iter = result.getChildIterator();
                while(iter.hasElement()){
                    // Element.getElement turns the element's tag name into the enum used by the
                    // switch.
                    switch(Element.getElement(iter.getElementName())){
                    case KIND:
                        DrxKindBuilder.updateObject(iter, newKind, objectManager, typeSystemManager);
                        typeSystemManager.addKind(newKind);
                        break;
                        default:
                            //any element other than the kind is treated as hierarchy objects
                            DrxHierarchyObjectBuilder.updateObjects(iter, objectManager, typeSystemManager);
                    }
                    // Moves past the element just handled, whichever branch ran.
                    iter.getNext();
                }
        	}
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    	
    }
    
    
    /**
     * Both transactions expect a KIND reply; unlike createKind, the kind is only updated, not
     * added to typeSystemManager.
     */
    public void modifyKind(Kind modifiedKind) {
    	DrxServerResult result = null;
    	try {
        	DrxStream stream = DrxKindBuilder.writeChanges(modifiedKind);
        	if(modifiedKind.isGlobal()){
        		result = comms.sendRequest(Transaction.MODIFY_KINDS, stream);
        	}
        	else{
        		result = comms.sendRequest(Transaction.MODIFY_IMPLICIT_KIND, stream);
        	}
        	result.gotoChildren();
        	result.assertElement(Element.KIND);
        	DrxKindBuilder.updateObject(result.getIterator(), modifiedKind, objectManager, typeSystemManager);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }
    
    @Override
    public void hardDeleteKind(Kind kindToDelete){
        // Only the guid is sent, and no local object or type-system entry is changed here.
        comms.hardDeleteKinds(kindToDelete.getGuid());
    }

    public Collection<Guid> getServerAttributeDefinitionSet(Guid guid) {
    	return comms.getServerAttributeDefinitionSet(guid);
    }
    
    public void createAttributeDefinition(AttributeDefinition newDefinition) {
    	DrxServerResult result = null;
    	try {
    		DrxStream stream = DrxAttributeDefinitionBuilder.writeChanges(newDefinition);
    		if(newDefinition.isGlobal()){
    			// A global create wraps the definition in ATTRIBUTE_DEFINITION_SET, so the code
    			// steps down twice; an implicit create steps down once. Both paths must then sit
    			// on ATTRIBUTE_DEFINITION.
    			result = comms.sendRequest(Transaction.CREATE_ATTRIBUTE_DEFININTIONS, stream);
    			result.gotoChildren();
    			result.assertElement(Element.ATTRIBUTE_DEFINITION_SET);
    			result.gotoChildren();
    		}
    		else{
    			result = comms.sendRequest(Transaction.CREATE_IMPLICIT_ATTRIBUTE_DEFINITION, stream);
    			result.gotoChildren();
    		}
    		result.assertElement(Element.ATTRIBUTE_DEFINITION);
    		DrxAttributeDefinitionBuilder.updateObject(result.getIterator(), newDefinition, objectManager, typeSystemManager);
    		typeSystemManager.addAttributeDefinition(newDefinition);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }

    public void modifyAttributeDefinition(AttributeDefinition modifiedDefinition) {
    	DrxServerResult result = null;
    	try {
    		DrxStream stream = DrxAttributeDefinitionBuilder.writeChanges(modifiedDefinition);
    		// A modify uses one transaction whether or not the definition is global.
    		result = comms.sendRequest(Transaction.MODIFY_ATTRIBUTE_DEFININTIONS, stream);
    		result.gotoChildren();
    		result.assertElement(Element.ATTRIBUTE_DEFINITION);
    		DrxAttributeDefinitionBuilder.updateObject(result.getIterator(), modifiedDefinition, objectManager, typeSystemManager);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }
    
    @Override
    public void hardDeleteAttributeDefinition(AttributeDefinition definitionToDelete){
        comms.hardDeleteAttributeDefinitions(definitionToDelete.getGuid());
    }
    
    public Collection<Guid> getServerAttributeTypeSet(Guid guid) {
    	return comms.getServerAttributeTypeSet(guid);
    }
    
    public void createAttributeType(AttributeType newType) {
    	DrxServerResult result = null;
    	try {
    		DrxStream stream = DrxAttributeTypeBuilder.writeChanges(newType);
    		result = comms.sendRequest(Transaction.CREATE_ATTRIBUTE_TYPES, stream);
    		result.gotoChildren();
    		// A create reply must be ATTRIBUTE_TYPE_SET, and the builder gets its child iterator.
    		// modifyAttributeType instead expects ATTRIBUTE_TYPE and passes the iterator at that
    		// element.
    		result.assertElement(Element.ATTRIBUTE_TYPE_SET);
    		DrxAttributeTypeBuilder.updateObject(result.getChildIterator(), newType, typeSystemManager);
    		typeSystemManager.addAttributeType(newType);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }

    public void modifyAttributeType(AttributeType modifiedType) {
    	DrxServerResult result = null;
    	try {
    		DrxStream stream = DrxAttributeTypeBuilder.writeChanges(modifiedType);
    		result = comms.sendRequest(Transaction.MODIFY_ATTRIBUTE_TYPES, stream);
    		result.gotoChildren();
    		result.assertElement(Element.ATTRIBUTE_TYPE);
    		DrxAttributeTypeBuilder.updateObject(result.getIterator(), modifiedType, typeSystemManager);
    	}
    	finally {
    		if (result != null) {
    			result.close();
    		}
    	}
    }
    
    /**
     * Maps an operation type to its wire transaction. For example, a MOVE becomes MOVE_TREES, and
     * an UNDELETE whose DeleteOperation is a single node becomes UNDELETE_NODE, otherwise
     * UNDELETE_TREE. The UNDELETE branch casts, so it depends on undelete operations being
     * DeleteOperation instances.
     */
    private static Transaction getTransaction(Operation op) {
        switch(op.getType()) {
        case CREATE:
            if(op.getPrimaryObject() instanceof ContainerObject) {
                return Transaction.CREATE_CONTAINER;
            }
            return Transaction.CREATE_OBJECT;
        case HARD_DELETE:
            return Transaction.PURGE;
        case SOFT_DELETE:
            return Transaction.SOFT_DELETE;
        case UNDELETE:
            DeleteOperation dOp = (DeleteOperation)op;
            if(dOp.isSingleNode()) {
                return Transaction.UNDELETE_NODE;
            }
            return Transaction.UNDELETE_TREE;
        case MOVE:
            return Transaction.MOVE_TREES;
        case VALUE_CHANGE:
            return Transaction.MODIFY_NODE;
            default:
                throw new InternalException(com.torlavex.festival.generalservices.exception.InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unknown operation was requested.");
        }
    }
    @Override
    public void hardDeleteAttributeType(AttributeType atToDelete){
        // As with the other hard deletes, only the guid goes to the server.
        comms.hardAttributeTypes(atToDelete.getGuid());
    }
    
    @Override
    public void getDeferredData(List<Guid> transientGuids, Guid viewGuid){
        //nothing to do in this implementation.
    }

    @Override
    public boolean needsSyncOnInit() {
        // Returns true unconditionally, telling callers to synchronize on initialization.
        return true;
    }

    @Override
    public void registerActiveSessions(InstanceIdentifier instanceIdentifier, List<String> tabs) {
        // nothing to do in this implementation.
    }

    public List<ViewDefinition> getViews(Guid root, boolean fullModuleLoad) {
        // Callers receive null, not an empty list.
        return null;
    }

    @Override
    public ViewContent getViewContent(Guid document, Guid view) {
        // Each call returns a new, empty ViewContentImpl without contacting the server.
        return new ViewContentImpl();
    }

    @Override
    public void loadModule(Guid rootGuid) {
        // Throws unconditionally as an invariant violation.
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "loadModule should never be called for XT.");
    }

    @Override
    public ViewDefinition getView(Guid documentId, Guid viewId) {
        return null;
    }


    @Override
    public Guid getContainingDocument(Guid objectId) {
        // This method and the three that follow throw NOT_IMPLEMENTED instead of returning a
        // value.
        throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "getContainingDocument()");
    }


    @Override
    public Guid getGuid(Urn objectId) {
        throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "getGuid(Urn)");
    }


    @Override
    public Urn getUrn(Guid moduleId) {
        throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "getUrn(Guid)");
    }


    @Override
    public void pingException() {
        throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "pingException()");
    }


    @Override
    public Guid findNext(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject, boolean isRegExp,
                         boolean matchCase, ViewContent content, boolean backwards) {
        // Returns null regardless of the search arguments.
        return null;
    }


    @Override
    public IdentifiableObjectSet<HierarchyObject> getProjects() {
        // Returns null rather than an empty set.
        return null;
    }
}
