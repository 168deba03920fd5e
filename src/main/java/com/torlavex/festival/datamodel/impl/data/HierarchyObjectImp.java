package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectImp;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.MoveTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissionsImpl;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

public class HierarchyObjectImp extends RemoteObjectImp implements
		HierarchyObject {
	private static final long serialVersionUID = -7099117088096015867L;

	private DataObjectManager dataManager;

	/**
	 * Possible delete states for a hierarchy object.
	 * 
	 */
	public static enum DeleteState {
		/** Undefined state */
		UNKNOWN,

		/** Obj is not deleted */
		NOT_DELETED,

		/** Obj is soft deleted locally */
		SOFT_DELETED_LOCALLY {
			// Both soft delete states print the same text, so toString cannot tell the local state
			// from the server one.
			public String toString() {
				return SOFT_DELETED;
			}
		},

		/** Obj is soft deleted at Server */
		SOFT_DELETED_AT_SERVER {
			public String toString() {
				return SOFT_DELETED;
			}
		},

		/** Obj was soft deleted, and then locally undeleted */
		UNDELETED_LOCALLY {
			// A local undelete prints as NOT_DELETED.
			public String toString() {
				return NOT_DELETED.toString();
			}
		},

		/** Obj is hard deleted locally */
		HARD_DELETED_LOCALLY {
			public String toString() {
				return HARD_DELETED;
			}
		},

		/** Obj was hard deleted at server */
		HARD_DELETED_AT_SERVER {
			public String toString() {
				return HARD_DELETED;
			}
		};

		private static final String SOFT_DELETED = "SOFT_DELETED";
		private static final String HARD_DELETED = "HARD_DELETED";
	}

	private int absoluteNumber = -1;
	private int childSequence = -1;
	private HashMap<AttributeDefinition, AttributeValue> attributeValues = new HashMap<AttributeDefinition, AttributeValue>();

	private GuidList inLinkGuids;
	private GuidList outLinkGuids;
	private Kind kind;

	private Guid containerGuid;

	private LockInfo.LockType lockType;
	private LockId lockId;
	private boolean mandatoryLockReleasePending = false;

	/**
	 * The Children of this object as known by the server. Will be null if
	 * child objects have not been set.
	 */
	private GuidList serverChildGuids;

	/**
	 * Summary of operations that have been queued by the client to make
	 * modifications to the child list. The changes in operations are used to
	 * augment serverChildGuids.
	 */
	private Queue<ChildListModification> childModifyInstructions = null;

	/**
	 * This is the effective list of children for this object as known by the
	 * client. Its derived by applying childModifyInstructions to
	 * serverChildGuids whenever one of those is changed.
	 */
	private List<Guid> calculatedChildGuids = null;

	private DeleteState deleteState = DeleteState.NOT_DELETED;
	private String softDeleteSet = null;
	private Guid parentGuid;
	private Guid paragraphNumberAttribute;

	private List<Guid> mainColumnAttributes = new ArrayList<Guid>();
	private List<DrmlValue> mainColumnValues;
	private DrmlValue pictureValue;
	private ArrayList<ExternalLink> externalLinks = new ArrayList<ExternalLink>();

	private UserPermissions userPermissions;

	// Attribute definition and inheritors of the currently held node lock
	private Guid lockedAttributeDefinition;
	private GuidList inheritors;

	public HierarchyObjectImp(Guid guid) {
		super(guid);
		setLockType(LockInfo.LockType.NONE, null);
	}

	@Override
	public void resetLocalData() {
		super.resetLocalData();
		attributeValues.clear();
		absoluteNumber = -1;
		childSequence = -1;
		serverChildGuids = null;
		calculatedChildGuids = null;
		inLinkGuids = null;
		outLinkGuids = null;
		kind = null;
		containerGuid = null;
		softDeleteSet = null;
		deleteState = DeleteState.UNKNOWN;
		pictureValue = null;
		externalLinks.clear();
	}

	@Override
	public GuidList obtainLock(Guid attributeDefinition)
			throws ObjectLockFailedException {
		// A node lock that is already held is reused only if it is for the same attribute
		// definition, or both are null. Any other request fails without contacting the server.
		switch (getLockType()) {
		case NODE:
			if ((lockedAttributeDefinition == null && attributeDefinition == null)
					|| (lockedAttributeDefinition != null && lockedAttributeDefinition
							.isVersionOf(attributeDefinition))) {
				return inheritors;
			} else {
				FailedLock failedLock = new FailedLock(
						FailedLock.Scope.OBJECT, this.getGuid(), "", "");
				throw new ObjectLockFailedException(failedLock);
			}
		default:
			// Objects that have not been created on the server yet need no server lock, and
			// lockedAttributeDefinition is not recorded for them.
			if (isNew()) {
				return GuidList.EMPTY_LIST;
			} else {
				// This is recorded before the manager call. If that call throws, the field still
				// holds the new definition while inheritors keeps its old value.
				lockedAttributeDefinition = attributeDefinition;
				inheritors = getManager().obtainLock(this, attributeDefinition,
						LockInfo.LockType.NODE);
				return inheritors;
			}
		}
	}

	@Override
	public LockInfo.LockType getLockType() {
		return lockType;
	}

	public LockId getLockId() {
		return lockId;
	}

	/**
	 * @param lockType
	 *            type of lock
	 * @param lockId
	 *            lock's unique id, if lockType is not NONE
	 */
	public void setLockType(LockInfo.LockType lockType, LockId lockId) {
		this.lockType = lockType;
		this.lockId = lockId;
		mandatoryLockReleasePending = false;
	}

	@Override
	public LockStatus getLockStatus() {
		switch (getLockType()) {
		case NODE:
			return LockStatus.EXPLICIT_NODE;
		default:
			return LockStatus.NONE;

		}
	}

	/**
	 * Checks if the mandatory locks for this object are to be released.
	 * 
	 * @return <code>true</code> if this is the case
	 */
	public boolean isMandatoryLockReleasePending() {
		return mandatoryLockReleasePending;
	}

	@Override
	public boolean isLocked() {
		return getLockStatus() != LockStatus.NONE;
	}

	@Override
	public boolean hasExplicitLock() {
		return getLockType() != LockInfo.LockType.NONE;
	}

	@Override
	public void releaseLock() {
		if (!hasExplicitLock()) {
			return;
		}
		// A lock cannot be released while there are unsent local modifications.
		if (isChanged()) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_RELEASE_LOCK);
		} else {
			// The pending flag is set before the manager call. setLockType clears it again when
			// the new lock type is applied.
			mandatoryLockReleasePending = true;
			lockedAttributeDefinition = null;
			inheritors = null;
			getManager().releaseLock(this);
		}
	}

	@Override
	public boolean hasAttributeValue(AttributeDefinition ad) {
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			return false;
		} else {
			return av.isDefined();
		}
	}

	@Override
	public boolean hasAttributeValue(String displayName) {
		AttributeDefinition ad = this.findAttributeDefinition(displayName);
		if (ad == null) {
			return false;
		}
		AttributeValue av = this.findAttributeValue(ad);
		if (av == null) {
			return false;
		} else {
			return av.isDefined();
		}
	}

	/**
	 * Refreshes the object's content from the server if it can take an
	 * update.
	 */
	public void refresh() {
		if (this.canTakeUpdate()) {
			LogSystem.debug(this.getClass(), "refresh");
			getManager().refresh(this);
		}
	}

	/**
	 * Refresh the object if it needs update. This method is normally called at
	 * the beginning of methods in remote objects that need updated values.
	 */
	public void refreshIfNecessary() {
		if (this.needsUpdate()) {
			LogSystem.debug(this.getClass(), "refreshIfNecessary");
			getManager().refresh(this);
		}
	}

	/**
	 * Returns the attribute value for the specified attribute definition.
	 * 
	 * @param ad
	 *            The attribute definition.
	 * @return The value as a string.
	 */
	@Override
	public String getAttribute(AttributeDefinition ad) {
		refreshIfNecessary();

		AttributeValue av = this.findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					ad.getDisplayName());
		}
		DrmlValue result = av.getValue();
		return (result != null) ? result.toString() : null;
	}

	@Override
	public DrmlValue getValue(AttributeDefinition ad) {
		refreshIfNecessary();

		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					ad.getDisplayName());
		}
		return av.getValue();
	}

	@Override
	public DrmlValue getValue(Guid attributeDefinitionGuid) {
		refreshIfNecessary();

		AttributeDefinition ad = findAttributeDefinition(attributeDefinitionGuid);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					attributeDefinitionGuid);
		}
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					ad.getDisplayName());
		}
		return av.getValue();
	}

	public DrmlValue getValue(String displayName) {
		refreshIfNecessary();

		AttributeDefinition ad = this.findAttributeDefinition(displayName);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					displayName);
		}
		AttributeValue av = this.findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					ad.getDisplayName());
		}
		return av.getValue();
	}

	/**
	 * Returns the attribute value for the specified attribute definition.
	 * 
	 * @param displayName
	 *            The display name string.
	 * @return The value as a string.
	 */
	@Override
	public String getAttribute(String displayName) {
		refreshIfNecessary();

		AttributeDefinition ad = this.findAttributeDefinition(displayName);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					displayName);
		}

		AttributeValue av = this.findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					displayName);
		}

		DrmlValue result = av.getValue();

		return (result != null) ? result.toString() : null;
	}

	/**
	 * Returns the attribute value for the specified attribute definition.
	 * 
	 * @param attributeDefinitionGuid
	 *            The guid of the Attribute Definition.
	 * @return The value as a string.
	 */
	@Override
	public String getAttribute(Guid attributeDefinitionGuid) {
		refreshIfNecessary();

		AttributeDefinition ad = findAttributeDefinition(attributeDefinitionGuid);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					attributeDefinitionGuid);

		}

		AttributeValue av = this.findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					attributeDefinitionGuid);
		}

		DrmlValue result = av.getValue();

		return (result != null) ? result.toString() : null;
	}

	public AttributeValue getInheritedAttributeValue(
			AttributeDefinition specializedAd) {

		// A value that is defined on this object wins. Otherwise the lookup climbs the parent
		// chain and returns null at the root.
		AttributeValue av = findAttributeValue(specializedAd);
		if (av != null && av.isDefined()) {
			return av;
		}

		HierarchyObject parent = getParent();
		if (parent == null) {
			return null;
		}

		return parent.getInheritedAttributeValue(specializedAd);
	}

	public boolean hasAttributeDefinition(String tag) {
		return findAttributeDefinition(tag) != null;
	}

	@Override
	public boolean hasAttributeDefinition(AttributeDefinition ad) {
		return findAttributeValue(ad) != null;
	}

	private int getChildCount() {
		return getCalculatedChildGuids().size();
	}

	/**
	 * Get the guids of list of children, in order.
	 * 
	 * @return an array list of children guids, or an empty list
	 */
	@Override
	public List<Guid> getChildGuids() {
		if (this.getCalculatedChildGuids() == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(getCalculatedChildGuids());
	}

	/**
	 * Get the outgoing links.
	 */
	@Override
	public Collection<Guid> getOutLinkGuids() {
		if (outLinkGuids == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(outLinkGuids);
	}

	public void setOutLinkGuids(GuidList outLinkGuids) {
		this.outLinkGuids = outLinkGuids;
	}

	/**
	 * Get the incoming links.
	 */
	@Override
	public Collection<Guid> getInLinkGuids() {
		if (inLinkGuids == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(inLinkGuids);
	}

	public void setInLinkGuids(GuidList inLinkGuids) {
		this.inLinkGuids = inLinkGuids;
	}

	public int getChildSequence() {
		return this.childSequence;
	}

	protected final DataObjectManager getManager() {
		return dataManager;
	}

	public void setDataManager(DataObjectManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * Get the current Kind for the object.
	 * 
	 * @return The current Kind for the object.
	 * 
	 * @see #getSpecializedKind()
	 */
	@Override
	public Kind getKind() {
		return kind;
	}

	/**
	 * Gets the specialization of the object's current Kind, for a container
	 * relative to the object. If the object has no container, the returned
	 * Kind will be the same as returned from {@link #getKind()}, otherwise the
	 * container's specialization of the Kind will be returned.
	 * 
	 * @return The most specialized Kind for the object, based on its current
	 *         container.
	 * 
	 * @see #getKind()
	 */
	@Override
	public Kind getSpecializedKind() {

		ContainerObject container = this.getContainer();
		if (container != null) {
			return container.getSpecialization(this.kind, true);
		}
		return kind;
	}

	/**
	 * Gets the specialization of the object's current Attribute Definition, for
	 * a container relative to the object. If the object has no container, the
	 * returned Attribute Definition will be the same as specified in the method
	 * parameters, otherwise the container's specialization will be returned.
	 * 
	 * @param ad
	 *            An attribute definition.
	 * @return The most specialized Attribute Definition for the object, based
	 *         on its current container.
	 */
	public AttributeDefinition getSpecializedAttributeDefinition(
			AttributeDefinition ad) {

		ContainerObject container = this.getContainer();
		if (container != null) {
			return container.getSpecialization(ad, true);
		}
		return ad;
	}

	/**
	 * Get the Guid of this object's parent.
	 * 
	 * @return the guid of this object's parent
	 */
	public Guid getParentGuid() {
		return this.parentGuid;
	}

	/**
	 * Get the value of the primary attribute of the object.
	 */
	@Override
	public String getPrimaryAttribute() {
		// The primary attribute is looked up through the current Kind, so getKind() must not be
		// null.
		return getAttribute(getKind().getPrimaryAttribute());
	}

	@Override
	public void changeAttribute(Guid attrDefGuid, DrmlValue value) {
		AttributeDefinition ad = findAttributeDefinition(attrDefGuid);
		AttributeValue av = ad == null ? null : findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					ad == null ? attrDefGuid : ad.getDisplayName());
		}
		changeAttributeValue(ad, av, value);
	}

	/**
	 * Change the value of the specified attribute of the object.
	 * 
	 * @param ad
	 * @param value
	 */
	@Override
	public void changeAttribute(AttributeDefinition ad, String value) {
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					ad.getDisplayName());
		}

		changeAttributeValue(ad, av, value);
	}

	/**
	 * Walks up through parents until it reaches the Database object, so every object outside the
	 * Database must have a parent chain that leads to it.
	 */
	public Database getDatabase() {
		if (this instanceof Database) {
			return (Database) this;
		} else {
			return getParent().getDatabase();
		}
	}

	/**
	 * Sets or changes the given attribute name to the given value. Use with
	 * caution.
	 * 
	 * @param displayName
	 *            This name of the attribute definition in the current specialized Kind.
	 * @param newValue
	 *            The new string representation of the attribute value.
	 */
	@Override
	public void changeAttribute(String displayName, String newValue) {

		AttributeDefinition ad = this.findAttributeDefinition(displayName);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					displayName);
		}
		AttributeValue av = acquireAttributeValue(ad);

		changeAttributeValue(ad, av, newValue);
	}

	/**
	 * Use this method to change an attribute on the Object. Locks the Object
	 * if it has not been changed yet and queues the modification for the
	 * server.
	 * 
	 * @param ad
	 *            attribute definition
	 * @param av
	 *            attribute value for <code>ad</code>
	 * @param value
	 *            New attribute value represented as a string.
	 */
	private void changeAttributeValue(AttributeDefinition ad,
			AttributeValue av, String value) {

		// The first change locks the object, then refreshes it so the original server version is
		// loaded before the local edit, then marks it modified. Later changes skip all three.
		if (!isChanged()) {
			obtainLock(null);
			refreshIfNecessary(); // get original version state
			this.notifyEvent(Event.MODIFIED_LOCALLY);
		}

		AttributeDefinition specialised = getSpecializedAttributeDefinition(ad);
		// The display value is parsed against the specialized definition, while the queued
		// operation keeps the definition as passed in.
		av.setDisplayValue(specialised, value);

		// An undefined value is sent to the server as a null plain value, which is how
		// removeAttributeValue clears an attribute.
		String newValue = !av.isDefined() ? null : av
				.getServerPlainValue(getSpecializedAttributeDefinition(ad));
		DrmlValue serverValue = new DrmlValueImpl(newValue);

		Operation queueEntry = new ModifyAttributeValueOperation(this, ad,
				serverValue);
		getManager().queueModification(queueEntry);
		mandatoryLockReleasePending = true;
	}

	/**
	 * Use this method to change an attribute on the Object. The Object must
	 * already be locked; the modification is queued for the server.
	 * 
	 * @param ad
	 *            attribute definition
	 * @param av
	 *            attribute value for <code>ad</code>
	 * @param value
	 *            value
	 */
	private void changeAttributeValue(AttributeDefinition ad,
			AttributeValue av, DrmlValue value) {

		// This overload does not lock on its own. The caller must already hold a lock, or the
		// object must be new.
		if (!isLocked() && !isNew()) {
			throw new DataModelException(
					DataModelException.Reason.NO_LOCK,
					"changeAttributeValue",
					this.getGuid());
		}

		if (!isChanged()) {
			this.notifyEvent(Event.MODIFIED_LOCALLY);
		}

		av.setValue(value);
		Operation queueEntry = new ModifyAttributeValueOperation(this, ad,
				value);
		getManager().queueModification(queueEntry);
		mandatoryLockReleasePending = true;
	}

	/**
	 * Change the value of the primary attribute of the object.
	 */
	@Override
	public void changePrimaryAttribute(String value) {
		changeAttribute(getKind().getPrimaryAttribute(), value);
	}

	/**
	 * Values are always keyed by the global definition, so a lookup through a specialized
	 * definition finds the same entry.
	 */
	public void setAttribute(AttributeDefinition ad, AttributeValue value) {
		if (!ad.isGlobal()) {
			ad = ad.getGlobalDefinition();
		}
		attributeValues.put(ad, value);
		// The cached main column values are dropped only when this attribute is one of the main
		// columns.
		if (mainColumnAttributes.contains(ad.getGuid())) {
			mainColumnValues = null; // invalidate cached main column values
		}
	}

	@Override
	public HierarchyObject getParent() {
		if (parentGuid == null) {
			return null;
		}
		return getManager().get(parentGuid);
	}

	@Override
	public ContainerObject getContainer() {
		if (containerGuid == null) {
			return null;
		}
		return (ContainerObject) getManager().get(containerGuid);
	}

	/**
	 * Get the list of children.
	 */
	@Override
	public List<HierarchyObject> getChildren() {
		refreshIfNecessary();
		if (getChildCount() == 0) {
			return Collections.emptyList();
		}
		List<Guid> childGuids = getCalculatedChildGuids();
		return getManager().get(childGuids);
	}

	@Override
	public List<Link> getInLinks() {
		refreshIfNecessary();
		if (inLinkGuids == null || inLinkGuids.size() == 0) {
			return Collections.emptyList();
		}

		return this.convertList(getManager().get(inLinkGuids));
	}

	/**
	 * Get the list of outgoing links.
	 */
	@Override
	public List<Link> getOutLinks() {
		refreshIfNecessary();
		if (outLinkGuids == null || outLinkGuids.size() == 0) {
			return Collections.emptyList();
		}

		List<HierarchyObject> hierarchyObjectList = getManager().get(
				outLinkGuids);
		return this.convertList(hierarchyObjectList);
	}

	private List<Link> convertList(List<HierarchyObject> hierarchyObjectList) {
		List<Link> newLinkList = new ArrayList<Link>(hierarchyObjectList.size());
		for (HierarchyObject ho : hierarchyObjectList) {
			Link newLink = (Link) ho;
			newLinkList.add(newLink);
		}
		return newLinkList;
	}

	/**
	 * Get the list of both incoming and outgoing links.
	 */
	@Override
	public List<Link> getLinks() {
		refreshIfNecessary();
		Collection<Guid> links = null;

		if (inLinkGuids != null && inLinkGuids.size() > 0) {
			links = new GuidList();
			links.addAll(inLinkGuids);
		}
		if (outLinkGuids != null && outLinkGuids.size() > 0) {
			if (links == null) {
				links = new GuidList();
			}
			links.addAll(outLinkGuids);
		}
		if (links == null) {
			return Collections.emptyList();
		}
		List<HierarchyObject> hierarchyObjectList = getManager().get(links);
		return this.convertList(hierarchyObjectList);
	}

	@Override
	public List<HierarchyObject> getOutLinkedObjects() {
		return getLinkedObjects(getOutLinks());
	}

	@Override
	public List<HierarchyObject> getInLinkedObjects() {
		return getLinkedObjects(getInLinks());
	}

	private List<HierarchyObject> getLinkedObjects(List<Link> links) {
		Collection<Guid> list = null;

		for (Iterator<?> iterator = links.iterator(); iterator.hasNext();) {

			HierarchyObject obj = (HierarchyObject) iterator.next();

			if (!(obj instanceof Link)) {
				LogSystem.error(getClass(), "{0} is a not a Link!", obj
						.getKind().getBaseType());
				continue;
			}

			Link link = (Link) obj;

			if (list == null) {
				list = new ArrayList<Guid>();
			}

			Guid otherGuid = link.getOppositeGuid(this.getGuid());
			list.add(otherGuid);
		}

		if (list == null) {
			return Collections.emptyList();
		}
		return getManager().get(list);
	}

	public void setAbsoluteNumber(int absoluteNumber) {
		this.absoluteNumber = absoluteNumber;
	}

	/**
	 * Get this object's position in the overall Database hierarchy. This
	 * position is only stable if the {@link HierarchyObject} hasn't been
	 * changed.
	 */
	public int getAbsoluteNumber() {
		return absoluteNumber;
	}

	/**
	 * Get this objects paragraph number (ex: 1.1.1) in the Database hierarchy.
	 * The paragraph number is only available if there is a corresponding
	 * attribute with a value; otherwise an empty string is returned.
	 */
	public String getParagraphNumber() {
		String val = "";
		final AttributeDefinition paragraphNo = kind
				.getAttributeDefinition(paragraphNumberAttribute);
		if (null != paragraphNo && hasAttributeValue(paragraphNo)) {
			val = getAttribute(paragraphNo);
		}
		return val;
	}

	/**
	 * Sets the global definition that should be used when calculating the
	 * paragraph number (ex: 1.1.1)
	 * 
	 * @param paragraphNumberAttribute
	 *            the guid of the global attribute definition that is to be used
	 *            as paragraph no.
	 */
	public void setParagraphNumberAttribute(Guid paragraphNumberAttribute) {
		this.paragraphNumberAttribute = paragraphNumberAttribute;
	}

	public void setChildSequence(int childSequence) {
		this.childSequence = childSequence;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public void setParentGuid(Guid guid) {
		this.parentGuid = guid;
	}

	protected AttributeDefinition findAttributeDefinition(String displayName) {
		if (displayName == null) {
			return null;
		}
		Kind aKind = getSpecializedKind();
		AttributeDefinition ad = aKind.getAttributeDefinition(displayName);
		LogSystem.debug(this.getClass(),
				"Looking up {0} on {1} resulted in: {2}", displayName, aKind
						.getGuid(), ad);
		return ad;
	}

	protected AttributeDefinition findAttributeDefinition(
			Guid attributeDefinitionGuid) {
		if (attributeDefinitionGuid == null) {
			return null;
		}
		Kind aKind = getSpecializedKind();
		AttributeDefinition ad = aKind
				.getAttributeDefinition(attributeDefinitionGuid);
		LogSystem.debug(this.getClass(),
				"Looking up {0} on {1} resulted in: {2}",
				attributeDefinitionGuid, aKind.getGuid(), ad);
		return ad;
	}

	/**
	 * If there is no stored value but the specialized Kind defines the attribute, a default value
	 * is created and stored as a side effect. The result is null only when the Kind lacks the
	 * attribute.
	 */
	public AttributeValue findAttributeValue(AttributeDefinition ad) {
		if (!ad.isGlobal()) {
			ad = ad.getGlobalDefinition();
		}
		AttributeValue av = attributeValues.get(ad);
		if (av != null) {
			return av;
		}

		Kind aKind = getSpecializedKind();
		if (aKind.hasAttributeDefinition(ad)) {
			return acquireAttributeValue(ad);
		} else {
			return null;
		}
	}

	/**
	 * The default value is stored in the map as it is returned by getDefaultValue, so later edits
	 * act on that object.
	 */
	protected AttributeValue acquireAttributeValue(AttributeDefinition ad) {
		if (!ad.isGlobal()) {
			ad = ad.getGlobalDefinition();
		}
		AttributeValue av = attributeValues.get(ad);
		if (av == null) {
			av = ad.getDefaultValue();
			attributeValues.put(ad, av);
		}
		return av;
	}

	/**
	 * Set the guids of list of children, in order, as known by the server.
	 * Appropriate uses for this method would be during initialization to set
	 * the original list of child guids or within refresh logic, where the new
	 * list from the server would call this method. Actual modifications to the
	 * lists (add, remove, move of children) should be made to the
	 * childModifyInstructions.
	 * 
	 * @param list
	 *            array list of children guids.
	 */
	public void setChildGuids(GuidList list) {
		// Queued instructions are kept and will be replayed on top of this new list, so a change
		// the server already applied but that is still queued can be applied twice.
		serverChildGuids = list;
		// new list of children from server.. clear any calculated guids
		calculatedChildGuids = null;
	}

	/**
	 * Adds a child guid to the child list for this hierarchy object for the
	 * given position/index. Does not send to server.
	 * 
	 * @param child
	 *            hierarchy object to add
	 * @param index
	 *            position to add
	 */
	public void addChildInternal(HierarchyObject child, int index) {

		// The queue is created lazily. It is null both before the first change and after a
		// mismatch discards it.
		if (childModifyInstructions == null) {
			childModifyInstructions = new LinkedList<ChildListModification>();
		}
		ChildListModification addInstruction = new ChildListModification(child
				.getGuid(), index);
		childModifyInstructions.add(addInstruction);

		// Recalculate local list of children to reflect the queued changes
		calculatedChildGuids = null;
	}

	public void removeChildInternal(HierarchyObject child) {

		if (childModifyInstructions == null) {
			childModifyInstructions = new LinkedList<ChildListModification>();
		}
		ChildListModification removeInstruction = new ChildListModification(
				child.getGuid());
		childModifyInstructions.add(removeInstruction);

		// Recalculate local list of children to reflect the queued changes
		calculatedChildGuids = null;
	}

	/**
	 * Applies the queued modification instructions to the list of child guids
	 * passed on from the server. If no modifications have been made to the list
	 * of children, the returned list will contain the same guids as the list
	 * passed back from the server. Caching of the new calculated list
	 * (calculatedChildGuids) is implemented to minimize the recalculation of
	 * the child list on consecutive calls.
	 * 
	 * @return list of children guids with ordering sync'd with client's
	 *         perceived ordering.
	 */
	protected List<Guid> getCalculatedChildGuids() {

		// The cache must be set to null whenever serverChildGuids or childModifyInstructions
		// changes, otherwise callers keep seeing the old ordering.
		if (null != calculatedChildGuids) {
			// Cache of previously calculated children
			return calculatedChildGuids;
		}

		// A fresh copy is built here, so serverChildGuids itself is never changed by replaying the
		// instructions.
		calculatedChildGuids = new LinkedList<Guid>();

		if (null != serverChildGuids) {
			calculatedChildGuids.addAll(serverChildGuids);
		}

		applyChildModifications(childModifyInstructions);

		return calculatedChildGuids;

	}

	/**
	 * Replays the queued child instructions, oldest first, onto calculatedChildGuids, which must
	 * already hold the server list. Example: server [A,B], queue add C at 1 then remove A gives
	 * [C,B]. An add whose index is below 0 or past the end is appended. A remove deletes only the
	 * first entry with the same object id, so a guid whose temporary form has since been resolved
	 * still matches.
	 */
	private void applyChildModifications(
			Queue<ChildListModification> instructions) {

		// size is tracked by hand so an add's range check sees the effects of earlier instructions
		// in the same pass.
		int size = calculatedChildGuids.size();

		// With no instructions, the calculated list is just a copy of the server list.
		if (instructions == null || instructions.size() == 0) {
			// No modifications need to be performed.
			return;
		}

		for (ChildListModification instruction : instructions) {
			Guid childGuid = instruction.getChildGuid();
			if (instruction.isAdd()) {
				int index = instruction.getIndex();
				if (index < 0 || index > size) {
					index = size;
				}
				calculatedChildGuids.add(index, childGuid);
				size++;
			} else {
				// instruction.isRemove() - Remove instructions only apply to
				// removing the specified child regardless of the requested
				// index.
				String childObjectId = childGuid.getObjectId();
				ListIterator<Guid> iterator = calculatedChildGuids.listIterator();
				while (iterator.hasNext()) {
					Guid curChild = iterator.next();
					if (curChild.getObjectId().equals(childObjectId)) {
						iterator.remove();
						size--;
						break;
					}
				}
			}
		}
	}

	/**
	 * Notify this object that a child add has occurred relative to this parent
	 * object. This hierarchy object may have multiple pending child modify
	 * instructions that must be processed in order for this object to
	 * correctly update the child list for this parent.
	 * 
	 * @param child
	 *            the child that has been added to this parent object
	 * @param strictOrdering
	 *            flag indicating whether we must enforce strict ordering of
	 *            modifications to the child list versus using the object id to
	 *            match up modification instructions and the actual operations
	 *            performed on the server copy of the child list. 
	 */
	public void notifyChildAddedAtServer(HierarchyObject child,
			boolean strictOrdering) {

		// Matches a server-side add against the queued instructions by object id rather than by
		// full guid, because the queued guid may still be temporary.
		ChildListModification instruction;

		if (childModifyInstructions == null || childModifyInstructions.isEmpty()) {
			LogSystem.error(this.getClass(), 
					"Empty Child Modification Queue.  Expected Add instruction for child: {0} ",
					child);
			return;
		}

		// With strict ordering the front instruction is consumed even when it does not match. On a
		// mismatch the whole queue is dropped, but that instruction is still applied, so the
		// server list gets the queued child, not the child passed in.
		if (strictOrdering) {
			// Strict Ordering: remove the first queued instruction
			instruction = childModifyInstructions.remove();
			if (!instruction.isAdd()
					|| !instruction.getChildGuid().getObjectId().equals(
							child.getGuid().getObjectId())) {
				LogSystem
						.error(this.getClass(),
								"Child Modification Queue Mismatch for add - deleting queue.  front instruction: {0}. expected guid: {1}",
								instruction,
								child.getGuid());
				childModifyInstructions = null;
			}

			applyChildListModificationLocally(instruction, child);
			return;
		} else {
			/*
			 * Non-strict ordering: iterate through the queued modifications and
			 * find the add instruction with matching guid. Don't need to
			 * enforce processing of queued modify instructions in order.
			 */

			Iterator<ChildListModification> iter = childModifyInstructions
					.iterator();
			while (iter.hasNext()) {
				instruction = iter.next();
				if (instruction.getChildGuid().getObjectId().equals(
						child.getGuid().getObjectId())) {
					// If a remove for the same child comes before its add, the queue cannot be
					// replayed in order any more, so it is discarded.
					if (instruction.isAdd()) {
						iter.remove();
						applyChildListModificationLocally(instruction, child);
					} else {
						LogSystem
								.error(
										this.getClass(),
										"Remove operation queued ahead of add - deleting queue.  instruction: {0}.",
										instruction);
						childModifyInstructions = null;
					}
					return;
				}
			}

			LogSystem
					.error(
							this.getClass(),
							"Cannot find entry in Child Modification Queue.  Expected Add instruction for child: {0} ",
							child);
			return;
		}

	}

	public void notifyChildRemovedAtServer(HierarchyObject child) {

		ChildListModification instruction;

		if (this.childModifyInstructions == null
				|| this.childModifyInstructions.isEmpty()) {
			LogSystem
					.debug(this.getClass(),
							"Empty Child Modification Queue.  Expected Remove instruction for child: {0}",
							child);
			return;
		}

		// Removes are always matched strictly against the front of the queue. A mismatch drops the
		// queue, and the dequeued instruction is still applied.
		instruction = this.childModifyInstructions.remove();
		if (!instruction.isRemove()
				|| !instruction.getChildGuid().getObjectId().equals(
						child.getGuid().getObjectId())) {
			LogSystem
					.error(this.getClass(),
							"Child Modification Queue Mismatch for remove - deleting queue.  front instruction: {0}. expected guid: {1}",
							instruction,
							child);
			this.childModifyInstructions = null;
		}

		applyChildListModificationLocally(instruction, child);
	}

	/**
	 * Folds one server-confirmed instruction into serverChildGuids, so the confirmed change no
	 * longer lives only in the queue. Any entry with the same object id is removed first, so an
	 * add acts as a move and never leaves a duplicate. A remove does nothing beyond that. Callers
	 * do not reset calculatedChildGuids after this, so a cached calculated list stays as it was
	 * until something else invalidates it.
	 */
	private void applyChildListModificationLocally(
			ChildListModification instruction, HierarchyObject child) {

		int index = instruction.getIndex();
		
		// If this object is in sync with the server, the position is taken
		// from the child itself instead of from the queued instruction. A child
		// whose parent is no longer this object is skipped.
		
		if (this.getState() == State.IN_SYNC) {
			// Assumes child.getParent() is non-null once this object is IN_SYNC, otherwise this
			// line throws.
			if (!this.getGuid().equals(child.getParent().getGuid())) {
				return;
			}
			
			// Force the object into the correct position.
			
			index = child.getChildSequence() - 1;
		}
		
		if (serverChildGuids == null) {
			serverChildGuids = new GuidList();
		}

		String removeObjId = instruction.getChildGuid().getObjectId();
		Iterator<Guid> iter = serverChildGuids.iterator();
		while (iter.hasNext()) {
			Guid candidateGuid = iter.next();
			if (removeObjId.equals(candidateGuid.getObjectId())) {
				iter.remove();
				break;
			}
		}

		// Apply the add operation
		if (instruction.isAdd()) {
			// An index equal to size is a valid append position for List.add, so only values
			// outside 0..size fall back to adding at the end.
			if (index >= 0 && index <= serverChildGuids.size()) {
				this.serverChildGuids.add(index, instruction.getChildGuid());
			} else { // The index is no longer valid. Just add the guid at the
						// end of the list.
				this.serverChildGuids.add(instruction.getChildGuid());
			}
		}
	}

	public Guid getContainerGuid() {
		return containerGuid;
	}

	public void setContainerGuid(Guid containerGuid) {
		this.containerGuid = containerGuid;
	}

	/**
	 * Returns whether this object has been changed locally, i.e. if it has been
	 * modified after last server synchronization.
	 * 
	 * @return The changed status.
	 */
	public boolean isChanged() {
		return getState() == State.MODIFIED;
	}

	/**
	 * Creates a child of current Kind. The new object has not been stored on
	 * the server yet.
	 * 
	 * @param theKind
	 *            A Kind for the new child.
	 * @return a new object.
	 */
	@Override
	public HierarchyObject createChild(Kind theKind) {
		return createChildImpl(theKind, -1);
	}

	@Override
	public HierarchyObject createChild(Kind.KindType kindType) {
		return createChildImpl(getDatabase().getBaseKind(kindType), -1);
	}

	/**
	 * Creates a child of current Kind. The new object has not been stored on
	 * the server yet. The new object is part of the tree structure for
	 * everything except for the actual disk presence for the object.
	 * 
	 * @param aKind
	 *            A Kind for the new child.
	 * @param previousSiblingPosition
	 *            Position of previous sibling
	 * @return a new object.
	 */
	@Override
	public HierarchyObject createChild(Kind aKind, int previousSiblingPosition) {
		// Any position below -1 is normalized to -1, the value used by the overloads that take no
		// position.
		if (previousSiblingPosition < -1) {
			previousSiblingPosition = -1;
		}
		return createChildImpl(aKind, previousSiblingPosition);
	}

	@Override
	public HierarchyObject createChild(Kind.KindType kindType,
			int previousSiblingPosition) {
		return createChild(getDatabase().getBaseKind(kindType),
				previousSiblingPosition);
	}

	/**
	 * Creates a child of current Kind. The new object has not been stored on
	 * the server yet. The new object is part of the tree structure for
	 * everything except for the actual disk presence for the object.
	 * 
	 * @param theKind
	 *            A Kind for the new child.
	 * @param previousSiblingPosition
	 *            Position of previous sibling
	 * @return a new object.
	 */
	public HierarchyObject createChildImpl(Kind theKind,
			int previousSiblingPosition) {

		// New objects are always created with the global Kind. Specialization is resolved later
		// through the container.
		if (!theKind.isGlobal()) {
			theKind = theKind.getGlobalKind();
		}

		// Create a new HierarchyObject with a temporary Guid on the client
		HierarchyObject newChild = this.getManager().createObject(this, theKind);

		// Place the new Object in the local parents children list based on the
		// previous sibling
		addChildInternal(newChild, previousSiblingPosition);
		// The child was already added to the queue above, so the count includes it, and the value
		// is one past the new size. For example, with 2 existing children the count is 3 and the
		// sequence becomes 4.
		newChild.setChildSequence(getChildCount() + 1);

		// Create the operation to be queued to the server
		Operation command = new CreateObjectOperation(this, newChild,
				previousSiblingPosition, theKind);
		getManager().queueModification(command);

		return newChild;
	}

	/**
	 * Update any of this Object's dependent guids.
	 * 
	 * @param oldGuid The temporary guid of this Object before it was
	 * resolved at the server.
	 */
	public void updateDependentGuids(Guid oldGuid) {

		// Update Parent
		HierarchyObject parent = getManager().find(parentGuid);
		if (parent != null) {
			parent.updateChildTemporaryGuid(oldGuid, getGuid());
		}

		// Update Children
		for (Guid guid : getCalculatedChildGuids()) {
			HierarchyObject child = getManager().find(guid);
			if (child != null) {
				child.setParentGuid(getGuid());
			}
		}
	}

	/**
	 * Only instructions whose guid is still temporary and equal to oldGuid are rewritten. After
	 * that the calculated list is rebuilt on its next use, so it shows the resolved guid.
	 */
	public void updateChildTemporaryGuid(Guid oldGuid, Guid newGuid) {
		if (childModifyInstructions != null) {
			// Update any modify instructions with the new guid
			for (ChildListModification instruction : childModifyInstructions) {
				Guid childGuid = instruction.getChildGuid();
				if (TempGuid.isTemp(childGuid)) {
					if (oldGuid.equals(childGuid)) {
						instruction.setChildGuid(newGuid);
						calculatedChildGuids = null;
					}
				}
			}
		}
	}

	@Override
	public boolean instanceOf(Kind theKind) {
		return getKind().isA(theKind);
	}

	@Override
	public boolean instanceOf(Kind.KindType kindType) {
		return getKind().isA(getDatabase().getBaseKind(kindType));
	}

	/**
	 * Soft deletes this object and marks its local hierarchy as soft deleted.
	 * 
	 * @throws DataModelException
	 *             {@link DataModelException.Reason#INVALID_STATE_FOR_SOFT_DELETE}
	 *             if this object is not in a not-deleted or locally undeleted
	 *             state.
	 */
	public void softDelete() {
		if (!isChanged()) {
			obtainLock(null);
			refreshIfNecessary(); // get original version state
			this.notifyEvent(Event.MODIFIED_LOCALLY);
		}

		// The lock and the MODIFIED_LOCALLY event above already happened, so an invalid state
		// throws after the object has been locked and marked modified.
		switch (getDeleteState()) {
		case NOT_DELETED:
		case UNDELETED_LOCALLY:
			softDeleteLocalHierarchy();
			getManager().queueModification(
					new DeleteOperation(Operation.OperationType.SOFT_DELETE, this));
			break;

		default:
			throw new DataModelException(
					DataModelException.Reason.INVALID_STATE_FOR_SOFT_DELETE,
					deleteState);
		}
	}

	/**
	 * Marks this node and all it children as SOFT_DELETED_LOCALLY, regardless
	 * of any other information.
	 */
	public void softDeleteLocalHierarchy() {
		DataObjectManager manager = getManager();
		for (Guid childGuid : getCalculatedChildGuids()) {
			HierarchyObject child = manager.find(childGuid);
			if (child != null) {
				child.softDeleteLocalHierarchy();
			}
		}
		// Children are marked before this object. Only children already loaded in the manager are
		// affected.
		deleteState = DeleteState.SOFT_DELETED_LOCALLY;
		// clear soft delete set so it will be re-evaluated if/when object
		// undeleted locally.
		softDeleteSet = null;
	}

	/**
	 * Hard deletes this object. The object must already be soft deleted.
	 * 
	 * @throws DataModelException
	 *             {@link DataModelException.Reason#INVALID_STATE_FOR_HARD_DELETE}
	 *             if this object is not soft deleted.
	 */
	public void hardDelete() {
		if (!isChanged()) {
			obtainLock(null); // new objects won't have to be locked
			refreshIfNecessary(); // get original version state
			this.notifyEvent(Event.MODIFIED_LOCALLY);
		}

		switch (getDeleteState()) {
		case SOFT_DELETED_LOCALLY:
		case SOFT_DELETED_AT_SERVER:
			deleteState = DeleteState.HARD_DELETED_LOCALLY;
			getManager().queueModification(
					new DeleteOperation(Operation.OperationType.HARD_DELETE, this));
			break;

		default:
			throw new DataModelException(
					DataModelException.Reason.INVALID_STATE_FOR_HARD_DELETE,
					deleteState);
		}
	}

	/**
	 * Undelete this object, either alone or together with its local hierarchy.
	 * 
	 * @throws DataModelException
	 *             {@link DataModelException.Reason#INVALID_STATE_FOR_HARD_DELETE}
	 *             if this object is not soft deleted.
	 */
	public void undelete(UndeleteScope scope) {
		if (!isChanged()) {
			obtainLock(null); // new objects won't have to be locked
			refreshIfNecessary(); // get original version state
			this.notifyEvent(Event.MODIFIED_LOCALLY);
		}

		switch (getDeleteState()) {
		case SOFT_DELETED_LOCALLY:
		case SOFT_DELETED_AT_SERVER:
			// A single-object undelete leaves the children's states unchanged, while any other
			// scope also resets every loaded descendant to UNDELETED_LOCALLY.
			boolean isSingleObj = (scope == UndeleteScope.SINGLE_OBJECT);
			if (isSingleObj) {
				deleteState = DeleteState.UNDELETED_LOCALLY;
			} else {
				undeleteLocalHierarchy();
			}
			getManager().queueModification(
					new DeleteOperation(Operation.OperationType.UNDELETE, this,
							isSingleObj));
			break;

		default:
			throw new DataModelException(
					DataModelException.Reason.INVALID_STATE_FOR_HARD_DELETE,
					deleteState);
		}
	}

	/**
	 * Undeletes this node and all its children.
	 */
	public void undeleteLocalHierarchy() {
		DataObjectManager manager = getManager();
		for (Guid childGuid : getCalculatedChildGuids()) {
			HierarchyObject child = manager.find(childGuid);
			if (child != null) {
				child.undeleteLocalHierarchy();
			}
		}
		deleteState = DeleteState.UNDELETED_LOCALLY;
	}

	/**
	 * @return the soft delete set last known from the server, or null if the
	 *         object is not soft deleted.
	 */
	public String getSoftDeleteSet() {
		return softDeleteSet;
	}

	public void setSoftDeleteSet(String softDeleteSet) {
		// An empty set string is treated as not soft deleted.
		if (softDeleteSet != null && softDeleteSet.length() == 0) {
			softDeleteSet = null;
		}
		this.softDeleteSet = softDeleteSet;

		// If this object's soft delete state has been determined, refresh that
		// soft delete
		// Don't update if the state is unknown
		if (softDeleteSet != null && deleteState != DeleteState.UNKNOWN) {
			deleteState = DeleteState.SOFT_DELETED_AT_SERVER;
		}
	}

	@Override
	public boolean isSoftDeleted() {
		switch (getDeleteState()) {
		case SOFT_DELETED_LOCALLY:
		case SOFT_DELETED_AT_SERVER:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean isHardDeleted() {
		if (getState() == State.HARD_DELETED) {
			return true;
		}
		switch (getDeleteState()) {
		case HARD_DELETED_AT_SERVER:
		case HARD_DELETED_LOCALLY:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return current delete state
	 */
	public DeleteState getDeleteState() {
		// The state is resolved lazily after resetLocalData. The server's soft delete set decides
		// it, unless a loaded parent has a local soft delete or undelete, in which case the
		// parent's state wins.
		if (deleteState == DeleteState.UNKNOWN) {
			deleteState = (softDeleteSet == null ? DeleteState.NOT_DELETED
					: DeleteState.SOFT_DELETED_AT_SERVER);

			// A parent that was soft deleted or undeleted locally passes its
			// state on to this object.
			if (parentGuid != null) {
				HierarchyObjectImp parent = (HierarchyObjectImp) getManager()
						.find(parentGuid);
				if (parent != null) {
					switch (parent.getDeleteState()) {
					case UNDELETED_LOCALLY:
					case SOFT_DELETED_LOCALLY:
						deleteState = parent.getDeleteState();
						break;

					default:
						// Nothing will change our state relative to the stated
						// server value
						break;
					}
				}
			}
		}
		return deleteState;
	}

	@Override
	public void notifyBeforeStateChangeInternal(State toState) {
		// On hard delete, loaded children are told they are not found on the server, and this
		// object is evicted from the manager's cache.
		if (toState == State.HARD_DELETED) {
			deleteState = DeleteState.HARD_DELETED_AT_SERVER;
			softDeleteSet = null;

			// Notify child objects that they also have been hard deleted at the
			// server
			DataObjectManager manager = getManager();
			for (Guid childGuid : getCalculatedChildGuids()) {
				HierarchyObject child = manager.find(childGuid);
				if (child != null) {
					RemoteObject ro = InterfaceBroker.getRemoteObject(child);
					ro
							.notifyEvent(RemoteObject.Event.NOT_FOUND_ON_SERVER);
				}
			}
			// Remove object from cache - object has been removed from the
			// server.
			manager.removeCachedObject(this.getGuid());
		}
	}

	public HierarchyObject findChild(String primaryAttribute) {
		if (primaryAttribute == null) {
			return null;
		}
		for (HierarchyObject obj : getChildren()) {
			String thisPrimaryAttribute = obj.getPrimaryAttribute();
			if (primaryAttribute.equals(thisPrimaryAttribute)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Removes the attribute value for the specified attribute name. Use with
	 * caution.
	 * 
	 * @param displayName
	 *            This name of the attribute definition in the current specialized Kind.
	 * 
	 */
	public void removeAttributeValue(String displayName) {
		changeAttribute(displayName, null);
	}

	/**
	 * Removes the attribute value for the specified attribute definition. Use
	 * with caution.
	 * 
	 * @param attributeDefinition
	 *            The attribute definition whose value is removed.
	 * 
	 */
	public void removeAttributeValue(AttributeDefinition attributeDefinition) {
		changeAttribute(attributeDefinition, (String) null);
	}

	public void moveTo(HierarchyObject newParent, MoveOptions options) {
		this.moveTo(newParent, -1, options);
	}

	/* This object is being moved to newParent, as child number childPosition. */
	public void moveTo(HierarchyObject newParent, int childPosition,
			MoveOptions options) {

		if (!isChanged()) {
			obtainLock(null); // new objects won't have to be locked
			refreshIfNecessary(); // get original version state
			this.notifyEvent(Event.MODIFIED_LOCALLY);
		}

		if (childPosition < -1) {
			childPosition = -1;
		}

		DataObjectManager manager = getManager();

		// The lock was already taken above, so a Kind that cannot move, or a missing parent,
		// throws with the object already locked and marked modified.
		if (!kind.canMove()) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_MOVE_OBJECT_OF_THIS_KIND,
					kind.getDisplayName());
		}

		if (parentGuid == null) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_MOVE_OBJECT_WITH_NO_PARENT);
		}
		HierarchyObject sourceParent = manager.get(this.parentGuid);

		// Remove from old parent and add as child to new parent
		sourceParent.removeChildInternal(this);
		newParent.addChildInternal(this, childPosition);

		boolean includeLinks = (options == MoveOptions.INCLUDE_LINKS);

		Operation moveOperation = new MoveTreeOperation(this, sourceParent,
				newParent, childPosition, includeLinks);
		getManager().queueModification(moveOperation);
	}

	@Override
	public List<DrmlValue> getMainColumnValues() {
		if (null == mainColumnValues) {
			final List<DrmlValue> mainValues = new ArrayList<DrmlValue>();
			for (Iterator<Guid> iterator = mainColumnAttributes.iterator(); iterator
					.hasNext();) {
				AttributeDefinition ad = getSpecializedKind()
						.getAttributeDefinition(iterator.next());

				// getValue throws if a main column attribute is missing from the object's Kind.
				// The list is cached until setAttribute changes one of its attributes.
				DrmlValue value = getValue(ad);
				mainValues.add(value);
			}
			mainColumnValues = Collections.unmodifiableList(mainValues);
		}
		return mainColumnValues;
	}

	/**
	 * Sets the attribute table columns attributes.
	 * 
	 * @param mainColumnAttributes
	 */
	public void setMainColumnAttributes(List<Guid> mainColumnAttributes) {
		this.mainColumnAttributes = mainColumnAttributes;
	}

	@Override
	public List<Guid> getMainColumnAttributes() {
		return Collections.unmodifiableList(mainColumnAttributes);
	}

	/**
	 * Sets the picture to be used in combination with
	 * {@link #getMainColumnValues} when showing the Object in an attribute
	 * table.
	 * 
	 * @param pictureValue
	 *            A DrmlValue containing a picture.
	 */
	public void setPicture(DrmlValue pictureValue) {
		this.pictureValue = pictureValue;
	}

	/**
	 * Gets the picture to be used in combination with
	 * {@link #getMainColumnValues} when showing the Object in an attribute
	 * table.
	 * 
	 * @return A DrmlValue containing a picture or null.
	 */
	@Override
	public DrmlValue getPicture() {
		return this.pictureValue;
	}

	@Override
	public String toString() {
		return "Obj:" + getGuid();
	}

	/**
	 * Gets the list of external links of this object.
	 * 
	 * @return A list of {@link ExternalLink}
	 */
	public List<ExternalLink> getExternalLinks() {
		return this.externalLinks;
	}

	/**
	 * Get the permissions for an attribute value of this Object. If the value
	 * is the default value with default permissions, the Object's own
	 * permissions are returned.
	 * 
	 * @return the permissions for the attribute value.
	 */
	public UserPermissions getUserPermissions(
			AttributeDefinition attributeDefinition) {
		final AttributeValue attributeValue = findAttributeValue(attributeDefinition);
		if (null != attributeValue) {
			UserPermissions userPermissions = attributeValue
					.getUserPermissions();
			// A value that equals the default and carries the default permissions inherits the
			// object's own permissions.
			if (attributeDefinition.getDefaultValue()
					.equals(attributeValue)
					&& userPermissions
							.equals(UserPermissionsImpl.defaultPermissions)) {
				userPermissions = getUserPermissions();
			}
			return userPermissions;
		} else {
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[] { "AttributeDefinition not found in Kind"
							+ attributeDefinition.getGuid() });
		}
	}

	/**
	 * Set the permissions for an Object.
	 * 
	 * @param userPermissions
	 *            the new set of permissions.
	 */
	public void setUserPermissions(UserPermissions userPermissions) {
		this.userPermissions = userPermissions;
	}

	public UserPermissions getUserPermissions() {
		return userPermissions;
	}

	/**
	 * Tests whether any attribute value of the object contains deferred data.
	 * 
	 * @return <code>true</code> if there are missing data
	 */
	public boolean containsDeferredData() {
		Kind aKind = getSpecializedKind();
		final Collection<AttributeDefinition> attrDefs = aKind
				.getAttributeDefinitions();
		for (AttributeDefinition attrDef : attrDefs) {
			AttributeValue av = findAttributeValue(attrDef);
			if (av != null) {
				if (av.isDeferred()) {
					return true;
				}
			}
		}
		return false;
	}
}
