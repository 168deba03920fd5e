/*
 * Connects the generic server interface to a remote repository through one ErsComms connection.
 * Most request methods follow the same pattern: ask comms for a result, check that its status is
 * DATASET where required, pass the result's iterator to a builder class, and close the result in a
 * finally block. The builders update objects held by the ObjectManager and TypeSystemAccesser.
 * These two managers are injected through setters after construction and are read each time a
 * builder is called. Create and modify methods write an ErsStream or a compound command stream,
 * send it, and apply the server's reply back onto the objects passed in. Lock release, identity
 * conversion, suspension and session calls mostly delegate straight to comms or IdentityConverter.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.ViewContentElementImpl;
import com.torlavex.festival.datamodel.impl.data.ViewContentImpl;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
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
 * Marked not thread safe: both manager fields are plain mutable references replaced by setters,
 * and every call shares the single comms connection.
 */
@NotThreadSafe
/**
 * Implementation specific methods go here.
 * 
 */
class ErsServerInterface implements ServerInterface, ErsConstants {
	
	/**
	 * Receives the objects built from server replies. It is null until setObjectManager is called,
	 * and it is passed to every builder call.
	 */
	private ObjectManager		objectManager;
	/**
	 * Holds the kinds, attribute definitions and attribute types. It is null until
	 * setTypeSystemManager is called, and it is handed to builders together with the object
	 * manager.
	 */
	private TypeSystemAccesser	typeSystemManager;

	/**
	 * The connection used by every request. It is created in either constructor and released by
	 * close.
	 */
	private final ErsComms		comms;

	/**
	 * id of repository
	 */
	private final String		repositoryId;
	
	/**
	 * Name of the last modified time attribute definition.
	 */
	public static final String LAST_MODIFIED_TIME_ATTRIBUTE_NAME = "Last Modified Time";

	/**
	 * The connection's URL string serves as the instance name, so two interfaces opened on the
	 * same URL report the same name.
	 */
	public String getInstanceName() {
		return comms.getUrlString();
	}

	public void setObjectManager(ObjectManager objectManager) {
		this.objectManager = objectManager;
	}

	public void setTypeSystemManager(TypeSystemAccesser typeSystemManager) {
		this.typeSystemManager = typeSystemManager;
	}

	/**
	 * Constructor. Creates the ERS communication interface.
	 * 
	 * @param repositoryId
	 *            The repository to connect to.
	 * @param user
	 *            The name of the user to connect as
	 * @param password
	 *            The password to have for this user
	 */
	ErsServerInterface(final String repositoryId, final String user, final String password) {
		// The URL is derived from the repository id. The id itself is kept separately because
		// getUrn needs it to build URNs.
		String url = UrnUtils.getUrlFromRepository(repositoryId);

		this.comms = new ErsComms(url, user, password);
		this.repositoryId = repositoryId;

	}

	/**
	 * Constructor used when resuming from a suspended server context
	 * 
	 * @param context
	 * @param repositoryId
	 */
	ErsServerInterface(final ServerContext context, final String repositoryId) {

		// The connection is rebuilt from suspended state instead of from a URL and credentials.
		// The context normally comes from an earlier call to suspend.
		this.comms = new ErsComms(context);
		this.repositoryId = repositoryId;
	}
	
	/**
	 * Get the Guids of the database root nodes
	 */
	public Guid getDatabaseRootNodes() {
		return comms.getDatabaseRootNodes();
	}

	/**
	 * get the databases contained in the home database.
	 * 
	 */
	public void setupHomeDatabase(Database database) {

		// Declared outside the try so the finally block can close it even when the status check or
		// the builder throws.
		ErsServerResult result = null;
		try {
			result = comms.getHomeDatabaseBaseInformation();

			// Any status other than DATASET becomes an AdapterException, so the builder only ever
			// sees a data set.
			if (result.getStatus() != ErsServerResult.Status.DATASET) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			ErsDatabaseBuilder.setupHomeDatabase(result.getChildIterator(), database,
					this.objectManager, this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * Does nothing; the home database contents are filled only by setupHomeDatabase.
	 */
	public void updateBaseInformation(Database database) {
	}


	/**
	 * Load the tree to a specified depth.
	 * 
	 * @param depth
	 *            The depth request to load.
	 */
	public void loadTree(HierarchyObject obj, int depth) {
		ErsServerResult result = null;
		try {
			// The depth goes straight to the server, which decides how many levels below obj it
			// returns. The builder then updates the returned objects in the object manager.
			result = comms.getDepthLimitedTree(obj.getGuid(), depth);

			if (result.getStatus() != ErsServerResult.Status.DATASET) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			ErsHierarchyObjectBuilder.updateObjects(result.getChildIterator(), this.objectManager,
					this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}

	}

	/**
	 * Returns the set the builder produced from the node data. When the request or the build
	 * throws, the exception propagates and nothing is returned.
	 */
	public IdentifiableObjectSet<HierarchyObject> getObjects(Collection<Guid> guids) {
		ErsServerResult result = null;
		IdentifiableObjectSet<HierarchyObject> fetchedHierarchyObjects = null;
		try {
			// Synthesised link guids are replaced by their link source before the request, so the
			// server is asked for the source objects.
			guids = translateObjectGuids(guids);
			result = comms.getNodes(guids);

			if (result.getStatus() != ErsServerResult.Status.DATASET) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			fetchedHierarchyObjects = ErsHierarchyObjectBuilder.updateObjects(result.getChildIterator(), this.objectManager,
					this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return fetchedHierarchyObjects;
	}
	
	/**
	 * Same request and build pattern as getObjects, but the server chooses which objects to
	 * return.
	 */
	public IdentifiableObjectSet<HierarchyObject> getProjects() {
		ErsServerResult result = null;
		IdentifiableObjectSet<HierarchyObject> fetchedHierarchyObjects = null;
		try {
			result = comms.getProjects();

			if (result.getStatus() != ErsServerResult.Status.DATASET) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			fetchedHierarchyObjects = ErsHierarchyObjectBuilder.updateObjects(result.getChildIterator(), this.objectManager,
					this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return fetchedHierarchyObjects;
	}
	
	
	/**
	 * Translates any objectGuids that represent Synthesised links into their link source translation. Otherwise returns the original guid collection.
	 */
	private Collection<Guid>translateObjectGuids (Collection<Guid> guids) {
		// A first pass checks whether any guid needs translating. When none does, the caller's
		// collection is returned untouched and no list is allocated.
		boolean translationRequired = false;

		for (Guid guid : guids) {
				if (guid instanceof ErsGuid && ((ErsGuid)guid).isSynthesisedLink()) {
						translationRequired = true;
						break;
				}		
		}
		if (!translationRequired) {
				return guids;
		}
		
		// The order is kept and duplicates are not removed. For example, the input [a, L, b],
		// where L is a synthesised link with source s, gives [a, s, b].
		GuidList translated = new GuidList(guids.size());
		for (Guid guid : guids) {
				if (guid instanceof ErsGuid && ((ErsGuid)guid).isSynthesisedLink()) {
						guid = ((ErsGuid)guid).getSynthesisedLinkSource();
				}
				translated.add(guid);
		}		
		return translated;
	}

	/**
	 * Method which loads data for a module object
	 */
	public void loadModule(Guid guid) {
		ErsServerResult result = null;
		try {
			// Loads a module's data and passes it to ErsDocumentBuilder, which updates the objects
			// in the object manager. Nothing is returned.
			result = comms.loadModule(guid);

			if (result.getStatus() != ErsServerResult.Status.DATASET) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			ErsDocumentBuilder.updateObject(result.getChildIterator(), this.objectManager,
					this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * Get the view contents from the server.
	 */
	public ViewContent getViewContent(Guid moduleId, Guid viewId) {

		ErsServerResult result = null;
		XmlResultIterator ri = null;
		// Created before the request so that counts and elements can be filled in while the reply
		// is parsed.
		ViewContentImpl viewContentObj = new ViewContentImpl();

		try {
			result = comms.getViewContent(moduleId, viewId);

			if (result.getStatus() != ErsServerResult.Status.DATASET) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			
			// Most recent heading; following objects are added beneath it
			ViewContentElementImpl currentHeading = null;
			// These hold the attributes of the OBJECT element being parsed. They are reset at the
			// start of each object.
			int level = 0;
			String text = null, absNo = "", paraNum = "";
			String permissions = "";
			
			// Grab hold of view attributes
			ri = result.getChildIterator();
			// The first child is expected to be the VIEW element. Its count attributes are parsed
			// as integers, so a non-numeric count throws NumberFormatException, and unknown
			// attributes are ignored.
			if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.VIEW) {
				for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri)) {
					switch (attr.getAttribute()) {
						case REQUIREMENT_COUNT :
							viewContentObj.setRequirementCount(Integer.parseInt(attr.getValue()));
							break;
						case TABLE_COUNT :
							viewContentObj.setTableCount(Integer.parseInt(attr.getValue()));
							break;
						case ROW_COUNT :
							viewContentObj.setRowCount(Integer.parseInt(attr.getValue()));
							break;
						case CELL_COUNT :
							viewContentObj.setCellCount(Integer.parseInt(attr.getValue()));
							break;
						default :
							break;
					}
				}
			}			

			// Moves to the children of the current element, where the OBJECT elements are listed.
			ri = ri.getChildIterator();
			while (ri.hasElement()) {
				switch (Element.getElement(ri.getElementName())) {
					case OBJECT :
						ViewContentElementImpl obj = new ViewContentElementImpl();	
						// Resetting here means values from the previous object never carry over
						// when this object omits an attribute.
						absNo = ""; 
						text = null;
						paraNum = "";
						level = 0;
						permissions = "";

						obj.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));
						for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri)) {
							switch (attr.getAttribute()) {
								case IS_CELL :
									obj.setIsCell(Boolean.parseBoolean(attr.getValue()));
									break;
								case IS_TABLE_END :
									obj.setIsTableEnd(Boolean.parseBoolean(attr.getValue()));
									break;
								case IS_ROW_END :
									obj.setIsRowEnd(Boolean.parseBoolean(attr.getValue()));
									break;
								case TABLE_ATTR_DISPLAY :
									obj.setTableAttrDisplay(attr.getValue());
									break;
								
								case TABLE_ATTR_GUID :
									obj.setTableAttrGuid(attr.getGuid());
									break;
								case ABSOLUTE_NUMBER :
	                                absNo = attr.getValue();
	                                break;
								case TEXT :
									text = attr.getValue();
									break;
								case USER_PERMISSIONS :
									permissions = attr.getValue();
									break;
								case PARAGRAPH_NUMBER :
									paraNum = attr.getValue();
									break;
								case LEVEL :
									// LEVEL is parsed as an integer; when the attribute is absent
									// the level stays 0.
									level = Integer.parseInt(attr.getValue());
									break;
								default :
									break;
							}
						}
						// Each object is added beneath the most recent heading seen before it.
						// Objects that come before the first heading are added with a null
						// heading.
						viewContentObj.add(obj, currentHeading);
						// An object that has a TEXT attribute becomes the heading for the objects
						// after it. For example, the sequence A (text), B, C (text), D is added
						// under null, A, A and C respectively.
						if(text != null) {
							currentHeading = obj;
							// The raw permission string is converted by
							// ErsUserPermissions.computePermissions before it is stored with the
							// heading information.
							viewContentObj.setHeadingInfo(obj.getGuid(), text, paraNum, ErsUserPermissions.computePermissions(permissions), level);
				}
						break;
					default :				
						break;
				}
				// Advances to the next sibling. Elements that are not OBJECT fall through the
				// switch and are skipped.
				ri.getNext();
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		result.close();
		return viewContentObj;
	}
	
	/**
	 * A lock type of NONE returns the empty list without contacting the server. Any other type
	 * sends the same lock request, and lockType itself is not passed to comms.
	 */
	public GuidList lockObject(HierarchyObject obj, Guid attributeDefinition, LockInfo.LockType lockType) {
		GuidList inheritors = GuidList.EMPTY_LIST;
		if (lockType == LockInfo.LockType.NONE) {return inheritors;}

		ErsServerResult result = null;
		try {
			result = comms.requestLock(obj.getGuid(), attributeDefinition);

			// The guid list returned by ErsLockBuilder.updateLock is what this method returns.
			inheritors = ErsLockBuilder.updateLock(result.getIterator(), this.objectManager,
					this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return inheritors;
	}

	/**
	 * Delegates to the batch method with a one-element list. The returned collection is discarded,
	 * but any failure still propagates.
	 */
	public void unlockObject(HierarchyObject obj) {
		this.unlockObjects(Collections.singletonList(obj));
	}

	/**
	 * Only objects flagged with a pending mandatory lock release are sent; all others are skipped
	 * and are not returned. Every flagged object is tried even after a failure, and the first
	 * failure is thrown after the loop, so the caller gets that exception instead of the set of
	 * objects that were released.
	 */
	public Collection<HierarchyObject> unlockObjects(Collection<HierarchyObject> objects) {
		IdentifiableObjectSet<HierarchyObject> unlockedObjects = new IdentifiableObjectSet<HierarchyObject>();

		UncheckedException firstException = null;
		
		for (HierarchyObject obj : objects) {
			if (obj.isMandatoryLockReleasePending()) {
				ErsServerResult result = null;
				try {
					// The lock id is sent in its string form, with a null attribute definition.
					result = comms.releaseLock(obj.getGuid(), null, obj.getLockId().toString());
					ErsLockBuilder.updateLock(result.getIterator(), this.objectManager,
				
							this.typeSystemManager);
					unlockedObjects.add(obj);
				} catch(UncheckedException e) {
					if (null == firstException) {
						firstException = e;
					}
				} catch (Exception e) {
					if (null == firstException) {
						firstException = new InternalException (InternalException.Reason.UNEXPECTED_EXCEPTION, e);
					}
				} finally {
					// Each result is closed inside the loop, so a failed release does not leave
					// its result open while later objects are processed.
					if (result != null) {
						result.close();
					}
				}
			}
		}
		if (firstException != null) {
			throw firstException;
		}
		return unlockedObjects;
	}

	/**
	 * createObjects Implementation
	 */
	public void createObjects(List<Operation> ops) {
		LogSystem.debug(this.getClass(), "createObjects");

		// Write a sub command for each object to be created, send them all in one
		// compound command and apply the resulting data sets to the objects passed in.
		ErsServerResult result = null;
		try {
			ErsCompoundCommandStream stream = new ErsCompoundCommandStream();
	
			// Map the return keys to the objects we're requesting for final return
			HashMap<Integer, HierarchyObject> txMap = new HashMap<Integer, HierarchyObject>();
			// Every operation must be of type CREATE. Any other type aborts the whole batch before
			// anything is sent.
			for (Operation operation : ops) {
				if (operation.getType() != Operation.OperationType.CREATE) {
					throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
							"non create operation sent to createObjects");
				}
	
				// getTransaction chooses CREATE_CONTAINER when the primary object is a
				// ContainerObject, and CREATE_OBJECT otherwise.
				ErsConstants.Transaction tx = getTransaction(operation);
				// openSubCommand returns the correlation id that the reply carries back. That id
				// is the key that links a command result to its object in txMap.
				int txId = stream.openSubCommand(tx, operation.getPrimaryObject().getGuid());
				ErsHierarchyObjectBuilder.writeCreate(stream, (CreateObjectOperation) operation);
				stream.closeSubCommand();
	
				txMap.put(txId, operation.getPrimaryObject());
			}
	
			// Each command result carries the correlation id of its sub command
			result = comms.compoundCommand(stream);
	
			ErsCommandResultIterator cmdIterator = new ErsCommandResultIterator(result);
			while (cmdIterator.hasElement()) {
				HierarchyObject obj;
	
				// A correlation id that is not in txMap means the reply does not match what was
				// sent, so it throws a code invariant violation.
				obj = txMap.get(cmdIterator.getCorrelationId());
				if (obj == null) {
					throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
							"Unknown correlation id:" + cmdIterator.getCorrelationId());
				}
	
				ErsHierarchyObjectBuilder.updateObject(cmdIterator.getDataSetIterator(), obj,
						this.objectManager, this.typeSystemManager);
	
				// The object is introduced to the object manager only after the server's data has
				// been applied to it.
				objectManager.introduce(obj);
				cmdIterator.getNext();
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}
	
	public void modifyTree(java.util.List<Operation> operations) {
		// Always throws, so callers get NOT_IMPLEMENTED for any list, including an empty one.
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "modifyTree");
	}

	/**
	 * modifyObjects Implementation. Each attribute value change is sent to the server separately.
	 */
	public void modifyObjects(List<Operation> ops) {
		LogSystem.debug(this.getClass(), "modifyObjects");

		// Each operation is checked and sent as its own request. If a later operation fails, the
		// earlier ones have already been applied on the server.
		for (Operation operation : ops) {
			if (operation.getType().getScope() != Operation.OperationType.Scope.NODE_MODIFY) {
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
						"non value changes to modifyObjects.");
			}

			// An operation that carries rollup operations is rejected, because only one attribute
			// value is sent per request.
			if (operation.getRollupOperations().size() > 0) {
				throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
						"multiple attribute values modification in single operation");
			}
			
			ErsServerResult result = null;
			try {
				ModifyAttributeValueOperation mavo = (ModifyAttributeValueOperation) operation;
				DrmlValue drmlValue = mavo.getNewValue();
				// The new value is sent to the server in its toString form.
				String strValue = drmlValue.toString();
				
				HierarchyObject objToEdit = operation.getPrimaryObject();
				Guid object = objToEdit.getGuid();
				Guid attrDef = mavo.getAttributeDefinitionGuid();
				LockId lockId = objToEdit.getLockId();
				// When a mandatory release is pending, the edit request also asks the server to
				// release the lock.
				boolean releaseLock = objToEdit.isMandatoryLockReleasePending();
	
				result = ErsServerInterface.this.comms.editObject(strValue, object, attrDef,
						lockId, releaseLock);
				processModifyResponse(result.getChildIterator(), this.objectManager,
						this.typeSystemManager);
				
		
				// Reached only if processModifyResponse did not throw. If the server reported a
				// status, the object manager is not told about a release.
				if (releaseLock) {
					this.objectManager.notifyLockReleased(object);
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}
		}
	}

	/**
	 * Applies lock and object elements from the reply to the managers in document order and
	 * remembers any STATUS element. A STATUS is thrown as a ServerException only after every
	 * element has been processed, so updates earlier in the same reply are still applied. If
	 * several STATUS elements appear, the last one is thrown.
	 */
	private void processModifyResponse(XmlResultIterator dataIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {

		ErsServerStatus serverStatus = null;
		while (dataIterator.hasElement()) {
			ErsConstants.Element element = ErsConstants.Element.getElement(dataIterator.getElementName());
			switch (element) {
    			case LOCK :
                    ErsLockBuilder.processLockElement(dataIterator, objectManager, typeSystemManager);
    				break;
    			case STATUS :
    				serverStatus = ErsServerStatus.create(dataIterator);
    			    break;
    			default :
    			    // Other elements are applied only when they are object tags; anything else is
    			    // skipped.
    			    if (element.isObjectTag()) {
    			        ErsHierarchyObjectBuilder.updateObject(dataIterator, objectManager, typeSystemManager);
    			        break;
    			    }
				    break;
			}
			dataIterator.getNext();
		}
		if (null != serverStatus) {
			throw new ServerException (serverStatus);
		}
	}

	public void close() {
		this.comms.close();
	}

	public ServerContext suspend() {
		// Returns the connection state. The second constructor accepts that state to resume later.
		return this.comms.suspend();
	}

	public void keepAlive() {
		this.comms.keepAlive();
	}


	/**
	 * Creates a local hierarchy object of the given type.
	 * 
	 * @param guid
	 * @param type
	 */
	public HierarchyObject createLocalHierarchyObject(Guid guid, Kind.KindType type) {
		// The object is created locally through the builder and the object manager; no server
		// request is made.
		return ErsHierarchyObjectBuilder.create(guid, type, this.objectManager);
	}

	/**
	 * private method that calls getObjects on the modules of the given types to
	 * ensure that we have data on the objects we need.
	 * 
	 * @param typesGuids
	 */

	private void getTypes(Collection<Guid> typesGuids) {

		// Each type guid is mapped to the guid of the module that holds it, and those modules are
		// fetched with getObjects so their contents reach the object manager. A guid with no
		// module fails the assertion when assertions are enabled; otherwise it is skipped.
		IdentityConverter converter = IdentityConverter.getInstance();

		GuidList typeModulesGuids = new GuidList();

		for (Guid typeGuid : typesGuids) {
			Guid typeModuleGuid = converter.toModuleGuid(typeGuid);
			if (typeModuleGuid == null) {
				assert false : "supplied Guid does not relate to a module : "
						+ typeGuid.toString();
				continue;
			}
			typeModulesGuids.add(typeModuleGuid);
		}

		getObjects(typeModulesGuids);

	}

	/**
	 * Kinds, attribute definitions and attribute types are all loaded the same way, by fetching
	 * the modules that contain them.
	 */
	public void getKinds(Collection<Guid> guids) {
		getTypes(guids);
	}

	public void getAttributeDefinitions(Collection<Guid> guids) {
		getTypes(guids);
	}

	public void getAttributeTypes(Collection<Guid> guids) {
		getTypes(guids);
	}

	public Collection<Guid> getServerKindSet(Guid kindSetGuid) {
		return this.comms.getServerKindSet(kindSetGuid);
	}

	public void createKind(Kind kind) {
		ErsServerResult result = null;
		try {
			ErsStream stream = ErsKindBuilder.writeChanges(kind);
			// Global kinds use CREATE_KINDS and expect a single KIND element, which is applied
			// with an empty permissions map. Non-global kinds use CREATE_IMPLICIT_KIND; that reply
			// may mix the KIND element with other objects, and those go to the hierarchy object
			// builder. In both branches the kind is added to the type system manager after it has
			// been updated from the reply.
			if (kind.isGlobal()) {
				result = comms.sendRequest(Transaction.CREATE_KINDS, stream);
				result.gotoChildren();
				result.assertElement(Element.KIND);

				ErsKindBuilder.updateObject(result.getIterator(), kind, this.objectManager, this.typeSystemManager, new HashMap<>());
				this.typeSystemManager.addKind(kind);
			} else {
				result = comms.sendRequest(Transaction.CREATE_IMPLICIT_KIND, stream);
				XmlResultIterator iter = result.getChildIterator();
				while (iter.hasElement()) {
					switch (Element.getElement(iter.getElementName())) {
					case KIND:
						ErsKindBuilder.updateObject(iter, kind, this.objectManager, this.typeSystemManager, kind.getUserPermissions());
						this.typeSystemManager.addKind(kind);
						break;
					default:
						ErsHierarchyObjectBuilder.updateObjects(iter, this.objectManager, this.typeSystemManager);
						break;
					}
					iter.getNext();
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	public void modifyKind(Kind kind) {
		ErsServerResult result = null;
		try {
			ErsStream stream = ErsKindBuilder.writeChanges(kind);
			// Both transactions expect a single KIND element. Unlike createKind, the kind is not
			// added to the type system manager again.
			if (kind.isGlobal()) {
				result = comms.sendRequest(Transaction.MODIFY_KINDS, stream);
			} else {
				result = comms.sendRequest(Transaction.MODIFY_IMPLICIT_KIND, stream);
			}
			result.gotoChildren();
			result.assertElement(Element.KIND);
			ErsKindBuilder.updateObject(result.getIterator(), kind, this.objectManager, this.typeSystemManager, kind.getUserPermissions());
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	public void hardDeleteKind(Kind kind) {
		this.comms.hardDeleteKinds(kind.getGuid());
	}

	public Collection<Guid> getServerAttributeDefinitionSet(Guid guid) {
		return this.comms.getServerAttributeDefinitionSet(guid);
	}

	public void createAttributeDefinition(AttributeDefinition ad) {
		ErsServerResult result = null;
		try {
			ErsStream stream = ErsAttributeDefinitionBuilder.writeChanges(ad);
			// Global definitions come back wrapped in an ATTRIBUTE_DEFINITION_SET, so one more
			// level is entered before the ATTRIBUTE_DEFINITION check. Implicit definitions sit
			// directly under the root.
			if (ad.isGlobal()) {
				result = comms.sendRequest(Transaction.CREATE_ATTRIBUTE_DEFININTIONS, stream);
				result.gotoChildren();
				result.assertElement(Element.ATTRIBUTE_DEFINITION_SET);
				result.gotoChildren();
			} else {
				result = comms.sendRequest(Transaction.CREATE_IMPLICIT_ATTRIBUTE_DEFINITION, stream);
				result.gotoChildren();
			}
			result.assertElement(Element.ATTRIBUTE_DEFINITION);
			ErsAttributeDefinitionBuilder.updateObject(result.getIterator(), ad, this.objectManager, this.typeSystemManager, new HashMap<>());
			this.typeSystemManager.addAttributeDefinition(ad);
		} finally {
			if (result != null) {
				result.close();
			}
		}

	}

	public void modifyAttributeDefinition(AttributeDefinition ad) {
		ErsServerResult result = null;
		try {
			ErsStream stream = ErsAttributeDefinitionBuilder.writeChanges(ad);
			// The same transaction is used whether or not the definition is global.
			result = comms.sendRequest(Transaction.MODIFY_ATTRIBUTE_DEFININTIONS, stream);
			result.gotoChildren();
			result.assertElement(Element.ATTRIBUTE_DEFINITION);
			ErsAttributeDefinitionBuilder.updateObject(result.getIterator(), ad, this.objectManager, this.typeSystemManager, new HashMap<>());
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	public void hardDeleteAttributeDefinition(AttributeDefinition ad) {
		this.comms.hardDeleteAttributeDefinitions(ad.getGuid());
	}

	public Collection<Guid> getServerAttributeTypeSet(Guid attributeTypeSetGuid) {
		return this.comms.getServerAttributeTypeSet(attributeTypeSetGuid);
	}

	public void createAttributeType(AttributeType at) {
		ErsServerResult result = null;
		try {
		    ErsStream stream = ErsAttributeTypeBuilder.writeChanges(at);
			result = comms.sendRequest(Transaction.CREATE_ATTRIBUTE_TYPES, stream);
            result.gotoChildren();
            result.assertElement(Element.ATTRIBUTE_TYPE_SET);
			// The builder receives the set's child iterator, while modifyAttributeType passes the
			// iterator positioned on the ATTRIBUTE_TYPE element itself.
			ErsAttributeTypeBuilder.updateObject(result.getChildIterator(), at, this.typeSystemManager);
			this.typeSystemManager.addAttributeType(at);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	public void modifyAttributeType(AttributeType at) {
		ErsServerResult result = null;
		try {
			ErsStream stream = ErsAttributeTypeBuilder.writeChanges(at);
			result = comms.sendRequest(Transaction.MODIFY_ATTRIBUTE_TYPES, stream);

			result.gotoChildren();
			result.assertElement(Element.ATTRIBUTE_TYPE);

			ErsAttributeTypeBuilder.updateObject(result.getIterator(), at, this.typeSystemManager);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * Maps an operation type to the server transaction. For UNDELETE, the operation is cast to
	 * DeleteOperation, and isSingleNode decides between the node and tree variants. Any unmapped
	 * type throws a code invariant violation.
	 */
	private static Transaction getTransaction(Operation operation) {
		switch (operation.getType()) {
			case CREATE :
				if (operation.getPrimaryObject() instanceof ContainerObject) {
					return Transaction.CREATE_CONTAINER;
				}
				return Transaction.CREATE_OBJECT;
	
			case UNDELETE :
				DeleteOperation dOp = (DeleteOperation) operation;
				if (dOp.isSingleNode()) {
					return Transaction.UNDELETE_NODE;
				}
				return Transaction.UNDELETE_TREE;
	
			case MOVE :
				return Transaction.MOVE_TREES;
	
				
			case HARD_DELETE :
				return Transaction.PURGE;
	
			case SOFT_DELETE:
			    return Transaction.SOFT_DELETE;
			case VALUE_CHANGE :
				return Transaction.MODIFY_NODE;
	
			default :
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
						"Unknown operation was requested.");
		}
	}

	public void hardDeleteAttributeType(AttributeType at) {
		this.comms.hardAttributeTypes(at.getGuid());
	}

	public boolean needsSyncOnInit() {
		// Always reports that no synchronisation is needed at start-up.
		return false;
	}

	/**
	 * Gets the view from the server
	 */
	public ViewDefinition getView(Guid documentId, Guid viewId) {
		ErsServerResult result = null;
		ViewDefinition viewDefinition = null;

		// This result is closed once the definition has been built, like the other requests.
		try {
			result = comms.getView(documentId, viewId);
			// The view definition is built from the reply's children with the document id. Unlike
			// most requests here, the status is not checked first.
			viewDefinition = ErsViewDefinitionBuilder.createViewDefinition(result.getChildIterator(), documentId);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		
		return viewDefinition;
	}
	
	/**
	 * returns the Document component of the Guid.
	 */
	public Guid getContainingDocument(Guid object) {
	    
	    // A null guid is rejected with INVALID_GUID. Any other guid is cast to ErsGuid, so a Guid
	    // of a different class throws ClassCastException.
	    if (null == object) {
            throw new InternalException(InternalException.Reason.INVALID_GUID,
                    				    "null");
	    }	
	    
	    ErsGuid ersGuid = (ErsGuid) object;
	        
	    return ersGuid.getContainingDocument();
	}
	
    /**
     * Gets a Guid from an urn
     */
	public Guid getGuid(Urn urn) {
        IdentityConverter converter = IdentityConverter.getInstance();
        // The conversion uses the shared IdentityConverter instance and needs no server call.
        return converter.toGuid(urn);
	}
	
    /**
     * Gets a URN from a Guid
     */
	public Urn getUrn (Guid guid) {
        IdentityConverter converter = IdentityConverter.getInstance();
        // The repository id given at construction is added to the URN.
        return converter.toUrn(guid, repositoryId);
	}

	public void pingException() {
		this.comms.pingException();
	}

	/**
	 * Marks elements of the content's view list as match or noMatch from the server's search
	 * results. Returns the guid of the first match, or null when there is none.
	 */
	public Guid findNext (final Guid documentId, final Guid viewId, String searchTerm, Guid startObject,
                       Guid endObject, final boolean isRegExp, final boolean matchCase, 
                       ViewContent content, final boolean backwards) {
        ErsServerResult result = null;
        XmlResultIterator ri = null;
        List<ViewContentElement> viewList = null;
        Guid lastComparedObject = null;
        Guid firstMatch = null;

        try {
            viewList = content.getViewList();
            //Clear last matched object in content
            content.setCurrentMatchedObjectGuid(null); 
            result = comms.find (documentId, viewId, searchTerm, startObject, endObject, isRegExp, matchCase, backwards);
            if (result.getStatus() != ErsServerResult.Status.DATASET) {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }

            // Grab hold of search attributes
            ri = result.getChildIterator ();
            // When the server reports no last compared object, the method returns null at once and
            // no match flags are changed.
            if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.SEARCH_RESULTS) {
                lastComparedObject = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.LAST_OBJECT_COMPARED);
                content.setLastComparedObjectGuid (lastComparedObject);
                if (null == lastComparedObject) return null;
            }
            
            ri = ri.getChildIterator (); //Go to first object child
            
            // Finds the position of startObject in the view list by comparing object ids. The scan
            // of the results starts from that position.
            int i = 0;
            for (i = 0; i < viewList.size (); i++) {
                if (viewList.get(i).getGuid().getObjectId().equals(startObject.getObjectId())) {
                    break;
                }
            }
            
            while (ri.hasElement()) {              
                switch (Element.getElement(ri.getElementName())) {
                    case OBJECT :
                        Guid matchedObjectGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
                        boolean added = false;
                        // Walks from the current position and marks each element passed over as
                        // noMatch until it reaches the element with the matched object id; the
                        // index then steps past that element. For example, with the list [A, B, C,
                        // D], start A, searching forwards, and results C then D: A and B become
                        // noMatch, C and D become match, and C is returned.
                        while (!added) {
                            if (viewList.get(i).getGuid().getObjectId().equals(matchedObjectGuid.getObjectId())) {
                                viewList.get(i).setIsMatch(ViewContentElement.Match.match);
                                //Keep track of first found match
                                if (null == firstMatch) {
                                    firstMatch = matchedObjectGuid;
                                }
                                added = true;
                            } else {
                                viewList.get(i).setIsMatch(ViewContentElement.Match.noMatch);
                            }
                            // The step direction follows the backwards flag, so the results are
                            // expected in the same order as the scan.
                            if (backwards) i--;
                            else i++;
                        }
                        break;
                    default :				
                        LogSystem.debug(this.getClass(),"Unexpected token in XML stream");
                        break;
                }
                ri.getNext();
            }      
        } finally {
            if (result != null) {
                result.close();
            }
        }
      return firstMatch;
	}

    @Override
    public void getDeferredData(List<Guid> requiredObjects, Guid view) {
        // This result is checked for DATASET status and is closed afterwards.
        ErsServerResult result = null;
        try {
            result = comms.getDeferredData(requiredObjects, view);
            if (result.getStatus() != ErsServerResult.Status.DATASET) {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
            // The required objects and the view are sent together. The reply goes to
            // updatePartialObjects, the only use of that builder method in this class.
            ErsHierarchyObjectBuilder.updatePartialObjects(result.getChildIterator(), objectManager, typeSystemManager);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void registerActiveSessions(
            InstanceIdentifier instanceIdentifier, List<String> activeSessions) {
        
        // The instance identifier and the session names are passed straight to comms; nothing is
        // checked or stored here.
        this.comms.registerActiveSessions(instanceIdentifier, activeSessions);
    }
}
