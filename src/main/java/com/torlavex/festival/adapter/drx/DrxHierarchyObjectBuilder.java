/*
 * Translates between the server's DRX XML and in-memory hierarchy objects, in both directions. On
 * read, updateObjects walks a DataSet, and each object tag goes to updateObject. updateObject
 * finds the object by GUID in the ObjectManager or creates it from its tag's base kind, then fills
 * in its fields, children, attributes, references, link ends and container settings. Every GUID
 * met on the way is reported to the ObjectManager through notifyServerGuid(s), and objects that
 * cannot take an update only have their GUIDs reported. On write, writeCreate and writeModify emit
 * a DataSet with one object element, followed by the attribute changes collected from the
 * operation and its rolled-up operations.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.datamodel.impl.data.ContainerObjectImp;
import com.torlavex.festival.datamodel.impl.data.DocumentImp;
import com.torlavex.festival.datamodel.impl.data.HierarchyObjectImp;
import com.torlavex.festival.datamodel.impl.data.LinkObjectImp;
import com.torlavex.festival.datamodel.impl.data.LinkSetImp;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.UnknownObjectImp;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The class has only static methods and no fields, so all state lives in the iterator, object
 * manager and type system passed into each call.
 */
@ThreadSafe
@Immutable
abstract class DrxHierarchyObjectBuilder implements DrxConstants {

	/**
	 * Chooses the implementation class from the base kind type. Background, heading, information
	 * object and requirement all become a plain HierarchyObjectImp, while database, folder and
	 * project share ContainerObjectImp. The new object gets system test permissions, is introduced
	 * to the object manager and has its local data reset before it is returned. Any other kind
	 * type raises an AdapterException that carries the type's name.
	 */
	public static HierarchyObject create(Guid guid, Kind.KindType kindType,
			ObjectManager objectManager) {
		HierarchyObject ho = null;
		switch (kindType) {
		case BACKGROUND:
		case HEADING:
		case INFORMATION_OBJECT:
		case REQUIREMENT: {
			ho = new HierarchyObjectImp(guid);
			break;
		}
		case LINK: {
			ho = new LinkObjectImp(guid);
			break;
		}
		case LINK_SET: {
			ho = new LinkSetImp(guid);
			break;
		}
		case DATABASE:
		case FOLDER:
		case PROJECT: {
			ho = new ContainerObjectImp(guid);
			break;
		}
		case DOCUMENT: {
			ho = new DocumentImp(guid);
			break;
		}
		case UNKNOWN: {
			ho = new UnknownObjectImp(guid);
			break;
		}
		default:
			throw new AdapterException(
					AdapterException.Reason.UNKNOWN_BASE_KIND_TYPE_RECEIVED,
					new Object[] { kindType.toString() });
		}
		
		ho.setUserPermissions(SystemTestPermissions.instance);
		
		objectManager.introduce(ho);
		// The RemoteObject view of the same object exposes its server-sync state, which is reset
		// here so the fresh object starts with no local settings.
		RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
		
		//No settings at this point
		ro.resetLocalData();
		
		return ho;
	}

	/**
	 * An array of objects looks like the following; <DataSet>
	 * <AnyObjectTagHere ..stuff.. > <SubObjects .. /> </AnyObjectTagHere>
	 * </DataSet>
	 * 
	 * @param result
	 * 
	 * @param typeSystemManager
	 * 
	 * @return A list of objects that were updated
	 */
	public static IdentifiableObjectSet<HierarchyObject> updateObjects(
			XmlResultIterator result, ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager) {
		// Collects every object updated from this result, in the order the object tags appear.
		IdentifiableObjectSet<HierarchyObject> list = new IdentifiableObjectSet<HierarchyObject>();
		while (result.hasElement()) {
			// Object tags go to updateObject. Of the other tags, only OLD_PARENTS is understood,
			// and its GUID list is reported to the manager. Anything else is logged as a warning
			// and skipped.
			Element theElement = Element.getElement(result.getElementName());
			if (theElement.isObjectTag()) {
				list.add(updateObject(result, objectManager, typeSystemManager));
			} else {
				switch (theElement) {
				case OLD_PARENTS: {
					objectManager.notifyServerGuids(DrxXmlUtils
							.getGuidList(result));
					break;
				}
				default:
					LogSystem.warn(DrxHierarchyObjectBuilder.class,
							"Unknown element in update objects: {0}",
							new Object[] { theElement.getXmlTag() });
				}
			}
			// The iterator advances after each element whatever branch ran, because updateObject
			// works only through child iterators and never advances this one itself.
			result.getNext();
		}
		return list;
	}

	/**
	 * An object looks like the following; <AnyObjectTagHere ..stuff.. >
	 * <SubObjects .. /> </AnyObjectTagHere>
	 * 
	 * Here we have already stepped into the Object as an element. The caller
	 * must step out when we are finished
	 * 
	 * @param result
	 *            The result iterator
	 * @param typeSystemManager 
	 */
	public static HierarchyObject updateObject(XmlResultIterator result,
			ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		// The lookup by the element's GUID attribute comes first, so a repeated update reuses the
		// existing instance. Only an unknown GUID whose tag maps to a base kind type leads to
		// create.
		Guid guid = DrxXmlUtils.getAttributeGuid(result);
		HierarchyObject ho = objectManager.find(guid);
		if (ho == null) {
			Element kindTag = Element.getElement(result.getElementName());
			Kind.KindType kt = DrxKindBuilder.getBaseKindType(kindTag);
			if (kt != null) {
				//Object not known yet, create it from its tag
				ho = create(guid, kt, objectManager);
			}
		}
		updateObject(result, ho, objectManager, typeSystemManager);
		return ho;
	}
	
	/**
	 * An object looks like the following; <AnyObjectTagHere ..stuff.. >
	 * <SubObjects .. /> </AnyObjectTagHere>
	 * 
	 * Here we have already stepped into the Object as an element. The caller
	 * must step out when we are finished
	 * 
	 * @param ri
	 *            The result iterator
	 * @param typeSystemManager 
	 */
	public static void updateObject(XmlResultIterator ri, HierarchyObject ho,
			ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
		// The GUID is refreshed from the element even when the update is refused just below.
		ro.setGuid(DrxXmlUtils.getAttributeGuid(ri));

		// When the object cannot take an update, notifyGuids still reports every GUID the element
		// refers to, but none of the object's own fields are changed.
		if (!ro.canTakeUpdate()) {
			notifyGuids(ri, ho, objectManager, typeSystemManager);
			return;
		}
		ro.resetLocalData();

		// Absolute number, child sequence, soft delete set and container are optional: each setter
		// runs only when its attribute is present. A container GUID is also reported to the
		// manager.
		if (ri.hasAttribute(Attribute.ABSOLUTE_NUMBER)) {
			ho.setAbsoluteNumber(ri.getAttributeInt(Attribute.ABSOLUTE_NUMBER));
		}
		if (ri.hasAttribute(Attribute.CHILD_SEQUENCE)) {
			ho.setChildSequence(ri.getAttributeInt(Attribute.CHILD_SEQUENCE));
		}
		if (ri.hasAttribute(Attribute.SOFT_DELETE_SET)) {
			ho.setSoftDeleteSet(ri.getAttribute(Attribute.SOFT_DELETE_SET));
		}
		if (ri.hasAttribute(Attribute.CONTAINER_ID)) {
			Guid aContainerGuid = DrxXmlUtils
					.getAttributeGuid(ri, Attribute.CONTAINER_ID);
			ho.setContainerGuid(aContainerGuid);
			objectManager.notifyServerGuid(aContainerGuid);
		}

		// KIND_ID is read without a presence check, unlike the neighbouring attributes, so every
		// object element is expected to carry it.
		Kind kind = typeSystemManager.aquireKind(DrxXmlUtils.getAttributeGuid(
				ri, Attribute.KIND_ID));
		ho.setKind(kind);

		if (ri.hasAttribute(Attribute.PARENT_ID)) {
			Guid parentGuid = DrxXmlUtils.getAttributeGuid(ri, Attribute.PARENT_ID);
			ho.setParentGuid(parentGuid);
			objectManager.notifyServerGuid(parentGuid);
		}
		// Child elements are dispatched by tag, and unrecognised tags are skipped. CHILDREN
		// replaces the whole child GUID list and reports those GUIDs to the manager.
		XmlResultIterator children = ri.getChildIterator();
		while (children.hasElement()) {
			switch (Element.getElement(children.getElementName())) {
			case CHILDREN: {
				GuidList guids = DrxXmlUtils.getGuidList(children);
				ho.setChildGuids(guids);
				objectManager.notifyServerGuids(guids);
				break;
			}
			case ATTRIBUTES: {
				updateAttributes(children, ho, typeSystemManager);
				break;
			}
			case REFERENCES: {
				updateReferences(children, ho, objectManager);
				break;
			}
			case SOURCE: {
				updateSource(children, ho, objectManager);
				break;
			}
			case TARGET: {
				updateTarget(children, ho, objectManager);
				break;
			}
			case CONTAINER_SETTINGS: {
				updateContainerSettings(children, ho, typeSystemManager);
				break;
			}
			default:
				break;
			}
			children.getNext();
		}

		// The main column shows the kind's primary attribute, if it has one
		List<Guid> mainColumnAttributes = new ArrayList<Guid>();
		// The list holds at most one GUID. For a kind with no primary attribute, an empty list is
		// set.
		if (kind.getPrimaryAttribute() != null)
			mainColumnAttributes.add(kind.getPrimaryAttribute().getGuid());
		ho.setMainColumnAttributes(mainColumnAttributes);
		// The event fires only after every field, child list and attribute has been applied.
		ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
	}

	/**
	 * Walks the same parts of the element as updateObject but writes nothing to the object. It
	 * reports container, parent, child, reference and link-end GUIDs to the manager.
	 */
	public static void notifyGuids(XmlResultIterator ri, HierarchyObject ro,
			ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		if (ri.hasAttribute(Attribute.CONTAINER_ID)) {
			objectManager.notifyServerGuid(DrxXmlUtils.getAttributeGuid(ri,
					Attribute.CONTAINER_ID));
		}

		// The kind is still acquired from the type system even though it is not stored on the
		// object here.
		typeSystemManager.aquireKind(DrxXmlUtils.getAttributeGuid(ri, Attribute.KIND_ID));

		if (ri.hasAttribute(Attribute.PARENT_ID)) {
			objectManager
					.notifyServerGuid(DrxXmlUtils.getAttributeGuid(ri, Attribute.PARENT_ID));
		}
		XmlResultIterator children = ri.getChildIterator();
		while (children.hasElement()) {
			switch (Element.getElement(children.getElementName())) {
			case CHILDREN: {
				objectManager.notifyServerGuids(DrxXmlUtils
						.getGuidList(children));
				break;
			}
			case REFERENCES: {
				XmlResultIterator refs =children.getChildIterator();
				while(refs.hasElement()) {
					switch (Element.getElement(refs.getElementName())) {
					// Both reference directions report the referenced GUID in the same way, since
					// here they are not kept apart.
					case REFERENCE_FROM :
					case REFERENCE_TO: {
						objectManager
						.notifyServerGuid(DrxXmlUtils.getAttributeGuid(refs));
					}
					default:
						break;
					}
					refs.getNext();
				}
				break;
			}
			case SOURCE:
			case TARGET: {
				objectManager
						.notifyServerGuid(DrxXmlUtils.getAttributeGuid(children));
				break;
			}
			default: {
				// Ignore everything else
			}
			}
			children.getNext();
		}
	}


	/**
	 * Reads the ATTRIBUTE_DEFINITION_SET and KIND_SET GUID lists from an IMPLICIT_DEFINITIONS
	 * element and resolves them through the type system into the container's specialized
	 * definitions and kinds. A set missing from the XML leaves null on the container rather than
	 * an empty collection. If a set tag repeats, the last one read wins.
	 */
	private static void updateImplicitDefinitions(
			XmlResultIterator implicitDefinitions, ContainerObject container,
			TypeSystemAccesser typeSystemManager) {
		LogSystem.info(DrxHierarchyObjectBuilder.class,
				"updateImplicitDefinitions", new Object[0]);
		implicitDefinitions.assertElement(Element.IMPLICIT_DEFINITIONS);
		List<Guid> implicitKindGuids = null;
		List<Guid> implicitAttributeDefinitionGuids = null;
		XmlResultIterator iterator = implicitDefinitions.getChildIterator();
		while (iterator.hasElement()) {
			switch (Element.getElement(iterator.getElementName())) {
			case ATTRIBUTE_DEFINITION_SET: {
				implicitAttributeDefinitionGuids = DrxXmlUtils.getGuidList(iterator);
				break;
			}	
			case KIND_SET: {
				implicitKindGuids = DrxXmlUtils.getGuidList(iterator);
				break;
			}
			default:
			}
			iterator.getNext();
		}
		if (implicitAttributeDefinitionGuids == null) {
			container.setSpecializedAttributeDefinitions(null);
		} else {
			Collection<AttributeDefinition> ads = aquireAttributeDefinitions(implicitAttributeDefinitionGuids, typeSystemManager);
			container.setSpecializedAttributeDefinitions(ads);
		}
		
		if (implicitKindGuids == null) {
			container.setSpecializedKinds(null);
		} else {
			Collection<Kind> kinds = aquireKinds(implicitKindGuids, typeSystemManager);
			container.setSpecializedKinds(kinds);
		}
		
		
	}
	
	/**
	 * Resolves the GUIDs in iteration order, one type-system lookup each. An empty input gives an
	 * empty list.
	 */
	private static Collection<AttributeDefinition> aquireAttributeDefinitions(Collection<Guid> guids, TypeSystemAccesser tsm) {
		Collection<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
		for (Guid guid : guids) {
			list.add(tsm.aquireAttributeDefinition(guid));
		}
		return list;
	}
	
	/**
	 * Same pattern as aquireAttributeDefinitions, but for kinds.
	 */
	private static Collection<Kind> aquireKinds(Collection<Guid> guids, TypeSystemAccesser tsm) {
		Collection<Kind> list = new ArrayList<Kind>();
		for (Guid guid : guids) {
			list.add(tsm.aquireKind(guid));
		}
		return list;
	}
	
	/**
	 * Only containers hold settings, so for any other object an error is logged and the element is
	 * skipped. Inside, only IMPLICIT_DEFINITIONS children are acted on, and others are passed
	 * over.
	 */
	private static void updateContainerSettings(XmlResultIterator parentIterator,
			HierarchyObject obj, 
			TypeSystemAccesser typeSystemManager) {
		parentIterator.assertElement(Element.CONTAINER_SETTINGS);
		if (!(obj instanceof ContainerObject)) {
			LogSystem.error(DrxHierarchyObjectBuilder.class, "Object {} is not a container!",  (Object[]) new Object[] {obj.getGuid().toString()});
			return;
		}
		ContainerObject container = (ContainerObject ) obj;
		
		XmlResultIterator iterator = parentIterator.getChildIterator();
		while (iterator.hasElement()) {
			switch (Element.getElement(iterator.getElementName())) {
			case IMPLICIT_DEFINITIONS: {
				updateImplicitDefinitions(iterator, container, typeSystemManager);
				break;
			}
			}
			
			iterator.getNext();
		}
	}

	/**
	 * A TARGET element on a non-link object is ignored. For a link, the target GUID is reported to
	 * the manager and then stored.
	 */
	private static void updateTarget(XmlResultIterator ri, HierarchyObject obj,
			ObjectManager objectManager) {
		if (!(obj instanceof Link))
			return; // Should output a warning msg
		// Only links have a target
		Link link = (Link) obj;
		Guid aGuid = DrxXmlUtils.getAttributeGuid(ri);
		objectManager.notifyServerGuid(aGuid);
		link.setTargetGuid(DrxXmlUtils.getAttributeGuid(ri));
	}

	/**
	 * Mirrors updateTarget for the source end: non-links are ignored, and for links the GUID is
	 * reported and stored.
	 */
	private static void updateSource(XmlResultIterator ri, HierarchyObject obj,
			ObjectManager objectManager) {
		if (!(obj instanceof Link))
			return; // Should output a warning msg
		// Only links have a source
		Link link = (Link) obj;
		Guid aGuid = DrxXmlUtils.getAttributeGuid(ri);
		objectManager.notifyServerGuid(aGuid);
		link.setSourceGuid(aGuid);
	}

	/**
	 * Gathers every REFERENCE_TO GUID into the in-link list and every REFERENCE_FROM GUID into the
	 * out-link list, reporting each to the manager. Both lists on the object are then replaced. An
	 * empty REFERENCES element therefore sets both lists to empty.
	 */
	private static void updateReferences(XmlResultIterator parentIterator,
			HierarchyObject obj, ObjectManager objectManager) {
		parentIterator.assertElement(Element.REFERENCES);
		GuidList toLinkGuids = new GuidList();
		GuidList fromLinkGuids = new GuidList();
		XmlResultIterator ri = parentIterator.getChildIterator();
		while (ri.hasElement()) {
			switch (Element.getElement(ri.getElementName())) {
			case REFERENCE_FROM: {
				Guid fromGuid = DrxXmlUtils.getAttributeGuid(ri);
				fromLinkGuids.add(fromGuid);
				objectManager.notifyServerGuid(fromGuid);
				break;
			}
			case REFERENCE_TO: {
				Guid toGuid = DrxXmlUtils.getAttributeGuid(ri);
				toLinkGuids.add(toGuid);
				objectManager.notifyServerGuid(toGuid);
				break;
			}
			}
			ri.getNext();
		}
		obj.setInLinkGuids(toLinkGuids);
		obj.setOutLinkGuids(fromLinkGuids);
	}

	/**
	 * Each child carries an ATTRIBUTE_DEFINITION_ID. The definition whose display name is
	 * _Paragraph Number is not stored as a value but recorded as the object's paragraph number
	 * attribute. Every other definition gets a value built by getAttributeValue.
	 */
	private static void updateAttributes(XmlResultIterator parentIterator,
			HierarchyObject obj, TypeSystemAccesser typeSystemManager) {
		parentIterator.assertElement(Element.ATTRIBUTES);
		XmlResultIterator ri = parentIterator.getChildIterator();
		while (ri.hasElement()) {

			AttributeDefinition ad = typeSystemManager
					.aquireAttributeDefinition(DrxXmlUtils.getAttributeGuid(ri,
							Attribute.ATTRIBUTE_DEFINITION_ID));
			// HACK, xml should provide this
			if (ad.getDisplayName().equals("_Paragraph Number")) {
				obj.setParagraphNumberAttribute(ad.getGuid());
			} else {
				obj.setAttribute(ad,
						getAttributeValue(ri));
			}
			ri.getNext();
		}
	}

	/**
	 * The UNDEFINED flag is stored on the value and also passed to getDrmlValue, which then reads
	 * no value text at all.
	 */
	public static AttributeValue getAttributeValue(XmlResultIterator ri) {
		AttributeValueImpl av = new AttributeValueImpl(SystemTestPermissions.instance);
		boolean undefined = ri.getAttributeBool(Attribute.UNDEFINED);
		av.setUndefined(undefined);
		DrmlValue cv = getDrmlValue(ri, undefined);
		av.setValue(cv);
		return av;
	}

	/**
	 * For a defined value, PLAIN_VALUE is preferred, and when it is empty VALUE is used instead.
	 * For example, PLAIN_VALUE="" with VALUE="abc" yields a DrmlValue of abc. An undefined value
	 * wraps null.
	 */
	public static DrmlValue getDrmlValue(XmlResultIterator ri, boolean undefined) {
		String plainValue;
		if (undefined) {
			plainValue = null;
		} else {
			plainValue = ri.getAttribute(Attribute.PLAIN_VALUE);
			if (plainValue.length() == 0) {
				plainValue = ri.getAttribute(Attribute.VALUE);
			}
		}
		return new DrmlValueImpl(plainValue);
	}
 
	
	/**
	 * Writes a DataSet holding one OBJECT element, identified by the object's GUID and current
	 * kind GUID, followed by the pending attribute changes. The two closeElement calls end OBJECT
	 * and then DATA_SET, in reverse order of opening.
	 */
	public static void writeModify(DrxStream stream, Operation operation) {

		// <DataSet><Object GUID=\"1111\" Kind_ID=\"1212\">

		stream.openElement(Element.DATA_SET);
		stream.openElement(Element.OBJECT);

		HierarchyObject obj = operation.getPrimaryObject();
		stream.writeAttribute(obj.getGuid());
		stream.writeAttribute(Attribute.KIND_ID, obj.getKind().getGuid());
		writeObjectContents(stream, operation);
		
		stream.closeElement();
		stream.closeElement();
	}
	
	/**
	 * Containers are written as CONTAINER and all other objects as OBJECT. The GUID is written
	 * only for an object that is not new. Kind, parent and child sequence are taken from the
	 * operation rather than from the object.
	 */
	public static void writeCreate(DrxStream stream,
			CreateObjectOperation operation) {

		// <DataSet><Object GUID=\"1111\" Kind_ID=\"1212\">
		// for propatues;
		// <OBJECT KIND_ID="B9153B0A-6636-4971-A449-5B710B1FB268"
		// PARENT_ID="9501C945-E9F8-4F28-BA84-7F0F10BAC518"
		// CHILD_SEQUENCE="1">

		stream.openElement(Element.DATA_SET);

		HierarchyObject obj = operation.getPrimaryObject();

		if (obj instanceof ContainerObject) {
			stream.openElement(Element.CONTAINER);
		} else {
			stream.openElement(Element.OBJECT);
		}

		RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
		if (!ro.isNew()) {
			stream.writeAttribute(obj.getGuid());
		}
		stream.writeAttribute(Attribute.KIND_ID, operation.getKindGuid());
		stream.writeAttribute(Attribute.PARENT_ID, operation.getParentGuid());
		stream.writeAttribute(Attribute.CHILD_SEQUENCE, operation.getChildSequence());

		writeObjectContents(stream, operation);

		stream.closeElement();
		stream.closeElement();
	}

	/**
	 * Keeps at most one value change per attribute definition: the first one visited wins, and
	 * later ones for the same definition are skipped. Other operation types are ignored. For
	 * example, with two rolled-up operations the loop visits index 1, then index 0, then the
	 * operation itself, so if index 1 and the operation both change definition A, index 1's change
	 * is written.
	 */
	private static void writeObjectContents(DrxStream stream, Operation operation) {
		Collection<ModifyAttributeValueOperation> attributeList = new ArrayList<ModifyAttributeValueOperation>();
		List<Operation> rolledupOps = operation.getRollupOperations();
			// Walk from the newest rolled-up operation back to the operation itself
			for (int i=rolledupOps.size(); i>=0; i--) {
				Operation thisOp;
				if (i==0) {
					thisOp = operation;
				} else {
					thisOp = rolledupOps.get(i-1);
				}
			
			switch (thisOp.getType()) {
			case VALUE_CHANGE: {
				ModifyAttributeValueOperation thisMavo = (ModifyAttributeValueOperation) thisOp;
				boolean alreadyExists = false;
				for(ModifyAttributeValueOperation aMavo : attributeList) {
					if (aMavo.getAttributeDefinitionGuid().equals(thisMavo.getAttributeDefinitionGuid())) {
						alreadyExists = true;
						break;
					}
				}
				if (!alreadyExists)
					attributeList.add(thisMavo);
				break;
			}
			default:
				break;
			}

		}

		// <ATTRIBUTES>
		if (!attributeList.isEmpty()) {
			// The ATTRIBUTES element is written only when at least one change was collected.
			writeAttributes(stream, attributeList);
		}
	}
	
	
	/**
	 * Each change becomes an ATTRIBUTE element keyed by its definition GUID. The new value's
	 * string form goes into both VALUE and PLAIN_VALUE with ENCODED set to none. A null string
	 * writes REMOVE=true instead.
	 */
	private static void writeAttributes(DrxStream stream, Collection<ModifyAttributeValueOperation> attributeList) {
		stream.openElement(Element.ATTRIBUTES);
		for (ModifyAttributeValueOperation mavo : attributeList) {
			stream.openElement(Element.ATTRIBUTE);

			stream.writeAttribute(Attribute.ATTRIBUTE_DEFINITION_ID, mavo
					.getAttributeDefinitionGuid());
			String serverValue = mavo.getNewValue().toString();
			if (serverValue == null) {
				stream.writeAttribute(Attribute.REMOVE, true);
			} else {
				stream.writeAttribute(Attribute.VALUE, serverValue);
				stream.writeAttribute(Attribute.PLAIN_VALUE, serverValue);
				stream.writeAttribute(Attribute.ENCODED, "none");
			}
			stream.closeElement();
		}
		stream.closeElement();
	}
}
