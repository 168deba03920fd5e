/*
 * Turns server XML into cached hierarchy objects and turns client operations back into XML. On the
 * read side, updateObjects and updatePartialObjects walk an XmlResultIterator element by element.
 * For each object tag they find the object in the ObjectManager, or create and introduce it, and
 * then overwrite its permissions, numbers, kind, parent, children, attributes, links, container
 * settings and view settings. Each referenced guid is passed to notifyServerGuid(s) so the
 * ObjectManager can resolve it later, and link handling keeps the in- and out-link guid lists
 * consistent on both ends of a link. On the write side, writeCreate and writeModify emit a
 * DATA_SET element whose attribute changes are folded together from rolled-up operations.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.datamodel.impl.data.ContainerObjectImp;
import com.torlavex.festival.datamodel.impl.data.DocumentImp;
import com.torlavex.festival.datamodel.impl.data.ExternalLinkImp;
import com.torlavex.festival.datamodel.impl.data.HierarchyObjectImp;
import com.torlavex.festival.datamodel.impl.data.LinkObjectImp;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.XmlException;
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
 * Has only static methods and no fields, so all state read or changed here lives in the
 * ObjectManager, the TypeSystemAccesser and the objects passed in.
 */
@ThreadSafe
@Immutable
abstract class ErsHierarchyObjectBuilder implements ErsConstants {

	//----------------------------------------------------------------------------
	/**
	 * create a HierarchyObject.
	 * Note: The object is also cached in the ObjectManager.
	 * 
	 * @param guid identification of the new HierarchyObject.
	 * @param kind the base-kind of the new HierarchyObject.
	 * @param objectManager the {@link ObjectManager} which keeps the cache.
	 * @return the new {@link HierarchyObject}
	 */
	public static HierarchyObject create(final Guid guid, final Kind.KindType kind, final ObjectManager objectManager)
	{
		Object obj = null;
		// Folder, project and database share ContainerObjectImp, and the four text-like kinds
		// share HierarchyObjectImp. Any other kind leaves obj null.
		switch (kind) {
		case FOLDER:
		case PROJECT:
		case DATABASE:
			obj = new ContainerObjectImp(guid);
			break;
		case DOCUMENT:
			obj = new DocumentImp(guid);
			break;
		case REQUIREMENT:
		case HEADING:
		case INFORMATION_OBJECT:
		case BACKGROUND:
			obj = new HierarchyObjectImp(guid);
			break;
		case LINK:
			obj = new LinkObjectImp(guid);
			break;
		default:
			break;
		}

		// A base kind not handled above ends up here with obj still null and is reported using the
		// kind's name, before anything is put into the cache.
		if (null == obj)
			throw new AdapterException(
					AdapterException.Reason.UNKNOWN_BASE_KIND_TYPE_RECEIVED,
					new Object[] { kind.toString() });

		// introduce the new HierarchyObject in the ObjectCache.
		objectManager.introduce((HierarchyObject) obj);

		// reset the local data of the remoteObject.
		final RemoteObject ro = InterfaceBroker
				.getRemoteObject((HierarchyObject) obj);
		// Runs after introduce, on the RemoteObject that InterfaceBroker returns for the newly
		// cached instance, so the new object carries no client-side local data.
		ro.resetLocalData();

		return (HierarchyObject) obj;
	}

	/**
	 * Collects every object touched by one top-level result stream. A guid appearing twice is held
	 * once, because the result is an IdentifiableObjectSet.
	 */
	public static IdentifiableObjectSet<HierarchyObject> updateObjects(
			final XmlResultIterator result, final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {

		final IdentifiableObjectSet<HierarchyObject> list = new IdentifiableObjectSet<HierarchyObject>();

		while (result.hasElement()) {
			final Element theElement = Element.getElement(result
					.getElementName());

			// Plain object tags go through updateObject. Typed document tags are delegated to
			// ErsDocumentBuilder, which may return null.
			if (theElement.isObjectTag()) {
				list.add(updateObject(result, objectManager, typeSystemManager));
			} else if (theElement.isTypedDocumentTag()) {
				final Document document = ErsDocumentBuilder.updateObject(
						result, objectManager, typeSystemManager);
				// A null document from the builder is simply left out of the result set.
				if (null != document)
					list.add(document);
			} else {
				switch (theElement) {
				// OLD_PARENTS carries no object of its own; its guid list is only handed to the
				// ObjectManager to be resolved later.
				case OLD_PARENTS:
					objectManager.notifyServerGuids(ErsXmlUtils
							.getGuidList(result));
					break;
				default:
					LogSystem
							.warn(
									ErsHierarchyObjectBuilder.class,
									"Unknown element in update objects: {0}",
									new Object[] { theElement.getXmlTag() });
					break;
				}
			}
			// Advancing at the end of every branch, including the warning branch, is what moves
			// the loop forward; without it the same element would be read forever.
			result.getNext();
		}

		return list;
	}

	/**
	 * Updates the text and attributes of a list objects that cannot be fully
	 * resolved in the main XML
	 * 
	 */
	public static void updatePartialObjects(final XmlResultIterator result,
			final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {

		// Handles a second, deferred stream for objects that must already be cached. It touches
		// only the kind, the parent and the ATTRIBUTES children; permissions, local data and the
		// update event are left alone.
		while (result.hasElement()) {
			final Element theElement = Element.getElement(result
					.getElementName());

			// A non-object element is logged but still skipped by the getNext below, so the rest
			// of the stream is still processed.
			if (!theElement.isObjectTag()) {
				LogSystem.error(ErsHierarchyObjectBuilder.class,
						"Invalid XML in deferred data stream", new Object[0]);
			} else {
				final Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(result);

				final HierarchyObject ho = objectManager.find(guid);
				// Unlike updateObject, a guid missing from the cache is not created here; that
				// element is just logged.
				if (ho == null) {
					LogSystem
							.error(
									ErsHierarchyObjectBuilder.class,
									"Deferred attribute update failed: Could not find object {0} in the cache!",
									new Object[] { guid });
				} else {

					final Kind kind = typeSystemManager
							.aquireKind(ErsXmlUtils
									.getMandatoryAttributeGuid(result,
											Attribute.KIND_ID));

					ho.setKind(kind);

					if (result.hasAttribute(Attribute.PARENT_ID)) {
						final Guid parentGuid = ErsXmlUtils
								.getMandatoryAttributeGuid(result, Attribute.PARENT_ID);
						ho.setParentGuid(parentGuid);

						objectManager.notifyServerGuid(parentGuid);
					}

					final XmlResultIterator children = result
							.getChildIterator();

					while (children.hasElement()) {
						final Element element = Element.getElement(children
								.getElementName());

						// Any child other than ATTRIBUTES, such as links or children lists, is
						// ignored in the deferred stream.
						switch (element) {
						case ATTRIBUTES:
							updateAttributes(children, ho, typeSystemManager);
							break;
						default:
							break;
						}
						children.getNext();
					}
				}
			}

			result.getNext();
		}
	}

	/**
	 * Updates fields of an object that already exists in memory or is otherwise
	 * not fully resolved
	 */
	public static HierarchyObject updateObject(final XmlResultIterator result,
			final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {
		// Looks the object up by the element's own guid. On a cache miss, the base kind is derived
		// from the element name and create both builds and introduces the object.
		final Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(result);

		HierarchyObject ho = objectManager.find(guid);

		if (ho == null) {
			ho = create(guid, ErsKindBuilder.getBaseKindType(Element
					.getElement(result.getElementName())), objectManager);

			// The initial value of this field is NONE and later it will be
			// updated.
			final UserPermissions userPermissions = ErsUserPermissions.NONE;
			ho.setUserPermissions(userPermissions);
		}

		// Both found and newly created objects get the same full field update from the overload
		// below.
		updateObject(result, ho, objectManager, typeSystemManager);
		return ho;
	}

	/**
	 * Overwrites every server-owned field of an existing object from the current element. Kind is
	 * set before the children are processed, and the main column attributes and the
	 * UPDATED_FROM_SERVER event come last, after all children have been applied.
	 */
	public static void updateObject(final XmlResultIterator ri,
			final HierarchyObject ho, final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {
		final RemoteObject ro = InterfaceBroker.getRemoteObject(ho);

		// FIXME: not possible to change guid of an object, refactor!
		ro.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));

		// Objects that cannot take an update only get their referenced guids
		// notified.
		if (!ro.canTakeUpdate()) {
			// Only the guids the element references are registered; none of the object's fields,
			// and not its local data, are changed.
			notifyGuids(ri, ho, objectManager, typeSystemManager);
			return;
		}

		// Now mark this object as the server has the same version of the object
		// as the client, ie not dirty.
		ro.resetLocalData();

		// A USER_PERMISSIONS attribute is turned into permissions by ErsUserPermissions; if it is
		// missing, R is used rather than NONE, which is what create sets.
		if (ri.hasAttribute(Attribute.USER_PERMISSIONS)) {
			final UserPermissions userPermissions = ErsUserPermissions
					.computePermissions(ri
							.getAttribute(Attribute.USER_PERMISSIONS));
			ho.setUserPermissions(userPermissions);
		} else {
			// without a permission attribute, read permission is assumed
			final UserPermissions userPermissions = ErsUserPermissions.R;
			ho.setUserPermissions(userPermissions);
		}

		// Absolute number, child sequence, soft-delete set and picture are changed only when
		// present, so missing attributes keep their earlier values.
		if (ri.hasAttribute(Attribute.ABSOLUTE_NUMBER))
			ho.setAbsoluteNumber(ri.getAttributeInt(Attribute.ABSOLUTE_NUMBER));

		if (ri.hasAttribute(Attribute.CHILD_SEQUENCE))
			ho.setChildSequence(ri.getAttributeInt(Attribute.CHILD_SEQUENCE));

		if (ri.hasAttribute(Attribute.SOFT_DELETE_SET))
			ho.setSoftDeleteSet(ri.getAttribute(Attribute.SOFT_DELETE_SET));

		if (ri.hasAttribute(Attribute.PICTURE))
			ho.setPicture(new DrmlValueImpl(ri.getAttribute(Attribute.PICTURE)));

		/* Take attributes related to Document here */
		if (ho instanceof Document) {
			final Document document = (Document) ho;

			// Unlike the fields above, the partial flag is reset to false when the attribute is
			// missing, so an earlier partial load does not carry over.
			if (ri.hasAttribute(Attribute.PARTIAL_LOAD))
				document.setPartial(ri
						.getAttributeBool(Attribute.PARTIAL_LOAD));
			else
				document.setPartial(false);

			if (ri.hasAttribute(Attribute.MAY_CREATE_DISCUSSIONS))
				document.setMayCreateDiscussions(ri
						.getAttributeBool(Attribute.MAY_CREATE_DISCUSSIONS));

			/* Baseline index determines the version of a Document */
			if (ri.hasAttribute(Attribute.BASELINE_INDEX)) {
				final BaselineIndexType theIndex = new BaselineIndexType(ri
						.getAttribute(Attribute.BASELINE_INDEX));
				document.setBaselineIndex(theIndex);
			} else {
				// The missing case only fails when assertions are enabled; otherwise the document
				// keeps whatever baseline index it had.
				assert false : "Required attribute "
						+ Attribute.BASELINE_INDEX + " not found";
			}

			// The live document guid is stored through the DocumentImp cast, so this path expects
			// the document to be that implementation.
			if (ri.hasAttribute(Attribute.LIVE_DOCUMENT)) {
				final Guid liveDocument = ErsXmlUtils
						.getMandatoryAttributeGuid(ri, Attribute.LIVE_DOCUMENT);

				((DocumentImp) document).setLiveDocument(liveDocument);

				// remember guid for later resolve of reference
				objectManager.notifyServerGuid(liveDocument);
			}
		}

		if (ri.hasAttribute(Attribute.CONTAINER_ID)) {
			final Guid aContainerGuid = ErsXmlUtils.getMandatoryAttributeGuid(
					ri, Attribute.CONTAINER_ID);
			ho.setContainerGuid(aContainerGuid);

			// remember guid for later resolve of reference
			objectManager.notifyServerGuid(aContainerGuid);
		}

		// KIND_ID is read with the mandatory getter and no hasAttribute check, unlike the optional
		// attributes above.
		final Kind kind = typeSystemManager.aquireKind(ErsXmlUtils
				.getMandatoryAttributeGuid(ri, Attribute.KIND_ID));

		ho.setKind(kind);

		if (ri.hasAttribute(Attribute.PARENT_ID)) {
			final Guid parentGuid = ErsXmlUtils
					.getMandatoryAttributeGuid(ri, Attribute.PARENT_ID);

			ho.setParentGuid(parentGuid);

			// remember guid for later resolve of reference
			objectManager.notifyServerGuid(parentGuid);
		}

		// Children are matched by element name; unknown elements fall to default and are skipped,
		// while getNext still advances the iterator.
		final XmlResultIterator children = ri.getChildIterator();

		while (children.hasElement()) {
			final Element element = Element.getElement(children
					.getElementName());

			switch (element) {
			case SOURCE:
				updateSource(children, ho, objectManager);
				break;
			case TARGET:
				updateTarget(children, ho, objectManager);
				break;
			case ATTRIBUTES:
				updateAttributes(children, ho, typeSystemManager);
				break;
			case CHILDREN:
				// The CHILDREN list replaces the child guids wholesale, and each child guid is
				// registered for later resolution.
				final GuidList guids = ErsXmlUtils.getGuidList(children);
				ho.setChildGuids(guids);
				// remember guids for later resolve of references
				objectManager.notifyServerGuids(guids);
				break;
			case LINKS:
				updateLinks(children, ho, objectManager);
				break;
			case CONTAINER_SETTINGS:
				updateContainerSettings(children, ho, typeSystemManager);
				break;
			case VIEWS:
				updateViewSettings(children, ho, typeSystemManager);
				break;
			default:
				break;
			}
			children.getNext();
		}

		// Set the main column attributes
		final Kind.KindType kindType = kind.getBaseType();

		final List<Guid> mainColumnAttributes = new ArrayList<Guid>();
		switch (kindType) {
		case REQUIREMENT:
		case HEADING:
		case INFORMATION_OBJECT:
		case BACKGROUND: {
			// For example, a REQUIREMENT gets the list [guid of "Object Heading", guid of "Object
			// Text"], looked up by display name on the specialized kind. A DOCUMENT instead gets a
			// single entry, the kind's primary attribute.
			final AttributeDefinition headText = ho
					.getSpecializedKind()
					.getAttributeDefinition("Object Heading");
			final AttributeDefinition reqText = ho.getSpecializedKind()
					.getAttributeDefinition("Object Text");

			mainColumnAttributes.add(headText.getGuid());
			mainColumnAttributes.add(reqText.getGuid());
			ho.setMainColumnAttributes(mainColumnAttributes);
			break;
		}
		default: {
			mainColumnAttributes.add(kind.getPrimaryAttribute().getGuid());
			ho.setMainColumnAttributes(mainColumnAttributes);
			break;
		}
		}

		// Notify that the object was updated from the server
		ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
	}

	/**
	 * Reads the same references updateObject would, without writing anything to the object:
	 * container, parent, children, embedded link ends and source/target guids are only registered
	 * with the ObjectManager.
	 */
	public static void notifyGuids(final XmlResultIterator ri,
			final HierarchyObject ro, final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {
		if (ri.hasAttribute(Attribute.CONTAINER_ID)) {
			objectManager.notifyServerGuid(ErsXmlUtils
					.getMandatoryAttributeGuid(ri, Attribute.CONTAINER_ID));
		}
		// does not notify guid for kind, it always exist

		typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(ri,
				Attribute.KIND_ID));

		if (ri.hasAttribute(Attribute.PARENT_ID)) {
			objectManager.notifyServerGuid(ErsXmlUtils
					.getMandatoryAttributeGuid(ri, Attribute.PARENT_ID));
		}

		final XmlResultIterator children = ri.getChildIterator();

		while (children.hasElement()) {
			final Element element = Element.getElement(children
					.getElementName());

			switch (element) {
			case CHILDREN:
				objectManager.notifyServerGuids(ErsXmlUtils
						.getGuidList(children));
				break;
			case LINKS:
				// Only LINK_EMBEDDED entries are looked at here; EXTERNAL_LINK and any other child
				// of LINKS are skipped.
				final XmlResultIterator link = children.getChildIterator();

				while (link.hasElement()) {
					final Element linkelement = Element.getElement(link
							.getElementName());

					switch (linkelement) {
					case LINK_EMBEDDED:
						final Guid source = ErsXmlUtils.getMandatoryAttributeGuid(
								link, Attribute.SOURCE);
						if (source != null)
							objectManager.notifyServerGuid(source);

						final Guid target = ErsXmlUtils.getMandatoryAttributeGuid(
								link, Attribute.TARGET);
						if (target != null)
							objectManager.notifyServerGuid(target);

						final Guid linkmodule = ErsXmlUtils
								.getMandatoryAttributeGuid(link, Attribute.LINK_MODULE);
						if (linkmodule != null)
							objectManager.notifyServerGuid(linkmodule);

						break;
					default:
						break;
					}

					link.getNext();
				}
				break;
			case SOURCE:
			case TARGET:
				// SOURCE and TARGET elements carry the referenced guid as their own guid
				// attribute.
				objectManager.notifyServerGuid(ErsXmlUtils
						.getMandatoryAttributeGuid(children));
				break;
			default:
				break;
			}
			children.getNext();
		}
	}

	/**
	 * Updates the implicit definition information in the container
	 */
	private static void updateImplicitDefinitions(
			final XmlResultIterator implicitDefinitions,
			final ContainerObject container,
			final TypeSystemAccesser typeSystemManager) {
		// Reads the KIND_SET and ATTRIBUTE_DEFINITION_SET lists under IMPLICIT_DEFINITIONS and
		// resolves each guid through the type system before storing the results on the container.
		LogSystem.debug(ErsHierarchyObjectBuilder.class,
				"updateImplicitDefinitions", new Object[0]);

		implicitDefinitions.assertElement(Element.IMPLICIT_DEFINITIONS);

		// Null means the set was not seen in the XML; if a set appears twice, the later one wins.
		List<Guid> implicitKindGuids = null;
		List<Guid> implicitAttributeDefinitionGuids = null;

		XmlResultIterator iterator = implicitDefinitions.getChildIterator();

		while (iterator.hasElement()) {
			switch (Element.getElement(iterator.getElementName())) {
			case KIND_SET:
				implicitKindGuids = ErsXmlUtils.getGuidList(iterator);
				break;
			case ATTRIBUTE_DEFINITION_SET:
				implicitAttributeDefinitionGuids = ErsXmlUtils
						.getGuidList(iterator);
				break;
			default:
				break;
			}
			iterator.getNext();
		}

		// An absent set is stored as null, not as an empty collection, so an empty set element and
		// a missing one reach the container differently.
		if (implicitAttributeDefinitionGuids == null)
			container.setSpecializedAttributeDefinitions(null);
		else
			container.setSpecializedAttributeDefinitions(aquireAttributeDefinitions(implicitAttributeDefinitionGuids, typeSystemManager));

		if (implicitKindGuids == null)
			container.setSpecializedKinds(null);
		else
			container.setSpecializedKinds(aquireKinds(implicitKindGuids, typeSystemManager));
	}

	/**
	 * Resolves guids in order, one entry per guid including duplicates; for example [a, b, a]
	 * gives three definitions.
	 */
	private static Collection<AttributeDefinition> aquireAttributeDefinitions(
			final Collection<Guid> guids, final TypeSystemAccesser tsm) {
		Collection<AttributeDefinition> list = new ArrayList<AttributeDefinition>();

		for (Guid guid : guids) {
			list.add(tsm.aquireAttributeDefinition(guid));
		}

		return list;
	}

	private static Collection<Kind> aquireKinds(final Collection<Guid> guids,
			final TypeSystemAccesser tsm) {
		Collection<Kind> list = new ArrayList<Kind>();

		for (Guid guid : guids) {
			list.add(tsm.aquireKind(guid));
		}

		return list;
	}

	/**
	 * Applies a VIEWS element to a Document: the optional default view guid, and one
	 * ViewDefinition per VIEW child passed to addView.
	 */
	private static void updateViewSettings(
			final XmlResultIterator parentIterator, final HierarchyObject obj,
			final TypeSystemAccesser typeSystemManager) {

		parentIterator.assertElement(Element.VIEWS);

		// A non-Document is logged and returned from before any child is read; the caller's
		// getNext still moves past the VIEWS element.
		if (!(obj instanceof Document)) {
			LogSystem.error(ErsHierarchyObjectBuilder.class,
					"Object {0} is not a Document!", new Object[] { obj
							.getGuid().toString() });
			return;
		}

		final Document document = (Document) obj;

		// Set the default view if one is given
		if (parentIterator.hasAttribute(Attribute.DEFAULT))
			document.setDefaultView(new ErsGuid(parentIterator
					.getAttribute(Attribute.DEFAULT)));

		XmlResultIterator iterator = parentIterator.getChildIterator();

		while (iterator.hasElement()) {
			switch (Element.getElement(iterator.getElementName())) {
			case VIEW:
				ViewDefinition view = ErsViewDefinitionBuilder
						.createViewDefinition(iterator, document.getGuid());
				document.addView(view);
				break;
			default:
				break;
			}

			iterator.getNext();
		}

	}

	/**
	 * Updates the container settings in the container object
	 */
	private static void updateContainerSettings(
			final XmlResultIterator parentIterator, final HierarchyObject obj,
			final TypeSystemAccesser typeSystemManager) {

		// Only IMPLICIT_DEFINITIONS is acted on among the container settings; the other children
		// are passed over.
		parentIterator.assertElement(Element.CONTAINER_SETTINGS);

		// A non-container object is logged and left unchanged.
		if (!(obj instanceof ContainerObject)) {
			LogSystem.error(ErsHierarchyObjectBuilder.class,
					"Object {0} is not a container!",
					new Object[] { obj.getGuid().toString() });
			return;

		}

		final ContainerObject container = (ContainerObject) obj;

		XmlResultIterator iterator = parentIterator.getChildIterator();

		while (iterator.hasElement()) {
			switch (Element.getElement(iterator.getElementName())) {

			case IMPLICIT_DEFINITIONS:
				updateImplicitDefinitions(iterator, container,
						typeSystemManager);
				break;

			default:
				// do nothing, should be another container setting here.
				break;
			}
			iterator.getNext();
		}
	}

	/**
	 * Records the target guid on a link object and registers it for later resolution; for any
	 * other object the element is ignored without a log entry.
	 */
	private static void updateTarget(final XmlResultIterator ri,
			final HierarchyObject obj, final ObjectManager objectManager) {

		if (!(obj instanceof Link))
			return; // FIXME: should be illegal data

		final Link link = (Link) obj;

		Guid aGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);

		objectManager.notifyServerGuid(aGuid);

		link.setTargetGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));
	}

	/**
	 * Mirrors updateTarget for the source end, reading the guid once and using it both to register
	 * and to store.
	 */
	private static void updateSource(final XmlResultIterator ri,
			final HierarchyObject obj, final ObjectManager objectManager) {
		if (!(obj instanceof Link)) {
			return; // FIXME: should be illegal data
		}

		final Link link = (Link) obj;

		Guid aGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);

		objectManager.notifyServerGuid(aGuid);

		link.setSourceGuid(aGuid);

	}

	/**
	 * update the links. Create objectLink objects representing the links that
	 * are in the xml.
	 */
	private static void updateLinks(final XmlResultIterator parentIterator,
			final HierarchyObject obj, final ObjectManager objectManager) {

		// Rebuilds the object's in- and out-link guid lists and its external links from one LINKS
		// element, which is treated as the full current set. Links that are gone are then dropped
		// from the linked nodes, and the new lists are stored at the end.
		parentIterator.assertElement(Element.LINKS);

		/* obj.inLinkGuids and outLinkGuids fields will be set here */

		final Guid currentObjectGuid = obj.getGuid();

		// Fresh lists collect only the links in this update; the old lists are still on obj, which
		// removeDeletedLinksAndReferences relies on below.
		GuidList currentInLinks = new GuidList();
		GuidList currentOutLinks = new GuidList();
		obj.getExternalLinks().clear();
		final XmlResultIterator ri = parentIterator.getChildIterator();

		while (ri.hasElement()) {
			final Element element = Element.getElement(ri.getElementName());

			switch (element) {
			case LINK_EMBEDDED:

				// The link module is required: a missing one raises XML_ATTRIBUTE_NOT_FOUND, while
				// source and target are optional.
				Guid linkModule = ErsXmlUtils.getMandatoryAttributeGuid(ri,
							Attribute.LINK_MODULE);
				Guid source = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.SOURCE);
				Guid target = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.TARGET);
					
				boolean isInLink = false;
				boolean isOutLink = false;
				
				if (linkModule == null)
						throw new XmlException(
								XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND,
								new Object[] { Attribute.LINK_MODULE.getXmlTag() });		
				
				// An omitted end means the current object. For example, with current guid C, a
				// link giving only target T becomes source C and target T, so it counts as an
				// out-link, its guid is built from (C, T, module), and T is registered.
				if (target == null)
					target = currentObjectGuid;
				
				if (source == null)
					source = currentObjectGuid;
				
				// A link whose source and target both default to, or equal, the current object
				// counts as both an in-link and an out-link.
				if (source.equals(currentObjectGuid))
					isOutLink = true;
				
				if (target.equals(currentObjectGuid))
					isInLink = true;

				/**
				 * Create a link-guid representing this link.
				 */
				final Guid linkGuid = ErsGuid.createLinkGuid(
						source, target, linkModule);

				if (isInLink) {
					currentInLinks.add(linkGuid);
					// Only the far end is registered, compared with isEqualId; the current object
					// is already known.
					if (!source.isEqualId(currentObjectGuid))
						objectManager.notifyServerGuid(source);
				}

				if (isOutLink) {
					currentOutLinks.add(linkGuid);
					if (!target.isEqualId(currentObjectGuid))
						objectManager.notifyServerGuid(target);
				}

				/* Find out whether we already have this link as an object */
				LinkObjectImp link = (LinkObjectImp) objectManager.find(linkGuid);
				// Source, target, echo, the event and the back reference are set only when the
				// link object is not yet cached; an existing cached link object is left as it is.
				if (link == null) {
					link = (LinkObjectImp) create(linkGuid, Kind.KindType.LINK,
								objectManager);

					link.setSourceGuid(source);
					link.setTargetGuid(target);

					if (ri.hasAttribute(Attribute.IS_ECHO))
						link.setEcho(ri.getAttributeBool(Attribute.IS_ECHO));

					/*
					 * At this point it is not necessary to add the link to the
					 * linked nodes' outgoing links since it will be done with
					 * the code below
					 */

					// Notify that the link was updated from the server
					link.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
					// A self-link, where both flags are set, gets no back reference because both
					// ends are this node, and its lists are stored at the end.
					if (!(isInLink & isOutLink)) {
						/*
						 * The current object is regarded as source or target
						 * for this link. Add a back reference to the linked
						 * node.
						 */
						boolean updateInLinks = isOutLink;
						// When the current object is the source, the link is added to the target's
						// in-links; otherwise the current object is the target and the link goes
						// to the source's out-links.
						addLinkedNodeReference(updateInLinks, link,
								objectManager);
					}
				}
				break;
			case EXTERNAL_LINK:
				// Defaults for attributes the element may omit: empty strings, not a URL, and
				// outgoing direction.
				String name = "";
				String description = "";
				Boolean isUrl = false;
				ExternalLink.Direction direction = ExternalLink.Direction.OUT;
				String linkPath = "";
				
				for(final ErsAttribute attr : ErsXmlUtils.getAttributes(ri)) {
						switch(attr.getAttribute())
						{
						case NAME:
								name = attr.getValue();
								break;
						case DESCRIPTION:
								description = attr.getValue();
								break;
						case IS_URL:
								isUrl = Boolean.parseBoolean(attr.getValue());
								break;
						case DIRECTION:
								// Only the exact value "in" switches the direction; any other
								// value leaves it OUT.
								if (attr.getValue().equals("in"))
										direction = ExternalLink.Direction.IN;
								break;
						case LINK_PATH:
							linkPath = attr.getValue();
						default:
								break;
						}
				}
		
				final ExternalLinkImp imp = new ExternalLinkImp(name,
						description, linkPath, isUrl, direction);
				// External links are cleared before the loop and rebuilt from this update of the
				// object's links.
				obj.getExternalLinks().add(imp);				
				break;
			default:
				LogSystem.warn(ErsHierarchyObjectBuilder.class,
						"Unknown element in update objects: %1s",
						new Object[] { element.getXmlTag() });
				break;
			}
			ri.getNext();
		}

		/*
		 * Since we know that we got a full update from the server on this
		 * object's links, remove any of the previous in- or out-links that is
		 * not present in the current set of received links.
		 */
		boolean forInLinks = true;
		// Run before setInLinkGuids and setOutLinkGuids so that the previous lists can still be
		// read from the object for comparison.
		removeDeletedLinksAndReferences(currentInLinks, obj, objectManager,
				forInLinks);

		forInLinks = false;
		removeDeletedLinksAndReferences(currentOutLinks, obj, objectManager,
				forInLinks);

		/* Store the updated in- and out-links of the object */
		obj.setInLinkGuids(currentInLinks);
		obj.setOutLinkGuids(currentOutLinks);
	}

	/**
	 * For each link in the object's previous in- or out-list that is missing from currentLinks,
	 * marks the cached link NOT_FOUND_ON_SERVER and removes it from the matching list on the node
	 * at the far end.
	 */
	private static void removeDeletedLinksAndReferences(
			final GuidList currentLinks, final HierarchyObject currentObject,
			final ObjectManager objectManager, final boolean forInLinks) {
		/*
		 * Since we got a full update from the server on all the links of the
		 * object, all removed in or out-links will have the event
		 * NOT_FOUND_ON_SERVER notified.
		 */
		final Collection<Guid> previousLinks = (forInLinks) ? currentObject
				.getInLinkGuids() : currentObject.getOutLinkGuids();

		final Guid currentObjectGuid = currentObject.getGuid();

		// The in-link path looks at the link's source and cleans that node's out-links; the
		// out-link path looks at the target and cleans its in-links.
		for (Guid linkGuid : previousLinks) {
			if (!currentLinks.contains(linkGuid)) {
				/* The link is no longer present */

				final LinkObjectImp link = (LinkObjectImp) objectManager
						.find(linkGuid);

				if (link == null) {
					// The link is not in the cache: leave the references of
					// the linked nodes untouched.
					continue;
				}

				Guid linkedNodeGuid;
				if (forInLinks) {
					linkedNodeGuid = link.getSourceGuid();
				} else {
					linkedNodeGuid = link.getTargetGuid();
				}

				// The event fires even when the far node is not cached or is this same object;
				// only the reference cleanup below is skipped in those cases.
				link.notifyEvent(RemoteObject.Event.NOT_FOUND_ON_SERVER);

				/*
				 * Now remove the link from the linked nodes' corresponding
				 * reference lists
				 */
				final HierarchyObject linkedNode = objectManager
						.find(linkedNodeGuid);

				if (linkedNode != null){
					if (!linkedNodeGuid.isEqualId(currentObjectGuid)) { // no need
																	// to update
																	// references
																	// on the
																	// same
																	// node.
						final Collection<Guid> linkedNodeLinkReferences;
						if (forInLinks) {
							linkedNodeLinkReferences = linkedNode.getOutLinkGuids();
						} else {
							linkedNodeLinkReferences = linkedNode.getInLinkGuids();
						}
	
						// Work on a copy of the references
						final GuidList updatedLinkReferences = new GuidList(
								linkedNodeLinkReferences.size());
						updatedLinkReferences.addAll(linkedNodeLinkReferences);
	
						// Delete the link from the updated list
						updatedLinkReferences.remove(linkGuid);
	
						if (forInLinks) {
							linkedNode.setOutLinkGuids(updatedLinkReferences);
						} else {
							linkedNode.setInLinkGuids(updatedLinkReferences);
						}
					}
				}
			}
		}

	}

	/**
	 * Adds a new link's guid to the reference list of its far node, if that node is cached. With
	 * updateInLinks true, the link goes to the target's in-links; otherwise it goes to the
	 * source's out-links.
	 */
	private static void addLinkedNodeReference(final boolean updateInLinks,
			final LinkObjectImp link, final ObjectManager objectManager) {
		
		Guid linkedNodeGuid;
		
		if (updateInLinks)
			linkedNodeGuid = link.getTargetGuid();
		else
			linkedNodeGuid = link.getSourceGuid();

		final HierarchyObject linkedNode = objectManager.find(linkedNodeGuid);
		
		if (linkedNode != null) {

			final Collection<Guid> linkGuids;

			if (updateInLinks)
				linkGuids = linkedNode.getInLinkGuids();
			else
				linkGuids = linkedNode.getOutLinkGuids();

			final Guid linkGuid = link.getGuid();

			// Keeps the list free of duplicates when the same link arrives again from either end.
			if (linkGuids.contains(linkGuid)) {
				// Already have a reference from the linked node to the current object
				return;
			}

			// Sized for the existing entries plus the one link added next, then stored through the
			// setter.
			final GuidList updatedLinkReferences = new GuidList(
					linkGuids.size() + 1);

			updatedLinkReferences.addAll(linkGuids);

			updatedLinkReferences.add(linkGuid);

			if (updateInLinks) {
				linkedNode.setInLinkGuids(updatedLinkReferences);
			} else {
				linkedNode.setOutLinkGuids(updatedLinkReferences);
			}
		}
	}

	/**
	 * Resolves each child's ATTRIBUTE_DEFINITION_ID through the type system and replaces that
	 * attribute's value on the object, one child at a time.
	 */
	private static void updateAttributes(
			final XmlResultIterator parentIterator, final HierarchyObject obj,
			final TypeSystemAccesser typeSystemManager) {
		parentIterator.assertElement(Element.ATTRIBUTES);
		final XmlResultIterator ri = parentIterator.getChildIterator();

		while (ri.hasElement()) {
			final AttributeDefinition ad = typeSystemManager
					.aquireAttributeDefinition(ErsXmlUtils
							.getMandatoryAttributeGuid(ri,
									Attribute.ATTRIBUTE_DEFINITION_ID));
			// Remember which attribute holds the paragraph number; a definition new to this session is read
			// after its objects, so its name is not known yet
			if ("Object Number".equals(ad.getDisplayName())) {
				obj.setParagraphNumberAttribute(ad.getGuid());
			}

			// The value's permissions depend on the object's current permissions, so updateObject
			// sets those before its children are processed.
			final AttributeValue attributeValue = getAttributeValue(ri, obj, ad);

			obj.setAttribute(ad, attributeValue);

			ri.getNext();
		}
	}

	/**
	 * Builds an attribute value whose permissions are the object's own, narrowed by the parent's
	 * specialized kind when that kind defines permissions for this attribute definition. An object
	 * with null permissions gets NONE.
	 */
	private static AttributeValue getAttributeValue(final XmlResultIterator ri,
			final HierarchyObject obj,
			final AttributeDefinition attributeDefinition) {

		UserPermissions userPermissions = obj.getUserPermissions();

		final AttributeValueImpl av;
		if (null == userPermissions) {
			av = new AttributeValueImpl(ErsUserPermissions.NONE);
		} else {
			// compute less privilegious
			if (null != obj.getParent()
					&& null != obj.getParent().getSpecializedKind()) {
				// The narrowing uses combineToLessPermissivePermissions, so for example an object
				// holding R combined with a stricter per-attribute entry keeps only the stricter
				// one.
				final UserPermissions attrDefUserPermissions = obj.getParent()
						.getSpecializedKind().getUserPermissions(
								attributeDefinition.getGuid());
				if (null != attrDefUserPermissions) {
					userPermissions = attrDefUserPermissions
							.combineToLessPermissivePermissions(userPermissions);
				}
			}
			av = new AttributeValueImpl(userPermissions);
		}

		// Missing UNDEFINED or DEFERRED attributes count as false through getBooleanXmlAttribute.
		boolean undefined = getBooleanXmlAttribute(Attribute.UNDEFINED, ri);
		av.setUndefined(undefined);

		assert !undefined; // TODO: Add support for "undefined" attributes.

		boolean deferred = getBooleanXmlAttribute(Attribute.DEFERRED, ri);

		// The value text is all descendant text of the attribute element, which is read even when
		// the value is deferred.
		final DrmlValue cv = getDrmlValue(ri);

		av.setValue(cv);

		// The deferred flag is applied after the value is set.
		if (deferred)
			av.setDeferred();

		return av;
	}

	// Builds a DRML value from the descendant text of the current element.
	public static DrmlValue getDrmlValue(final XmlResultIterator ri) {
		// Wraps all descendant text of the current element in a DrmlValueImpl.
		return new DrmlValueImpl(ri.getDescendentText());
	}

	private static boolean getBooleanXmlAttribute(
			final Attribute attributeName,
			final XmlResultIterator resultIterator) {
		// Returns false unless the attribute is present, so callers need no separate hasAttribute
		// check.
		boolean booleanValue = false;
		if (resultIterator.hasAttribute(attributeName)) {
			booleanValue = resultIterator.getAttributeBool(attributeName);
		}
		return booleanValue;
	}

	/**
	 * Writes DATA_SET > OBJECT with the primary object's guid and kind guid, followed by its
	 * folded attribute changes; each open is matched by a close in reverse order.
	 */
	public static void writeModify(final ErsStream stream,
			final Operation operation) {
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
	 * Writes DATA_SET > CONTAINER for container objects and DATA_SET > OBJECT otherwise, with
	 * kind, parent and child sequence taken from the operation rather than from the object.
	 */
	public static void writeCreate(final ErsStream stream,
			final CreateObjectOperation operation) {
		stream.openElement(Element.DATA_SET);
		HierarchyObject obj = operation.getPrimaryObject();
		if (obj instanceof ContainerObject)
			stream.openElement(Element.CONTAINER);
		else
			stream.openElement(Element.OBJECT);

		final RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
		// The guid is written only when the RemoteObject does not report itself as new.
		if (!ro.isNew())
			stream.writeAttribute(obj.getGuid());
		stream
				.writeAttribute(Attribute.KIND_ID, operation
						.getKindGuid());
		stream.writeAttribute(Attribute.PARENT_ID, operation
						.getParentGuid());
		stream.writeAttribute(Attribute.CHILD_SEQUENCE, operation
						.getChildSequence());
		writeObjectContents(stream, operation);
		stream.closeElement();
		stream.closeElement();
	}

	/**
	 * Gathers at most one VALUE_CHANGE operation per attribute definition guid, from the rolled-up
	 * operations and the operation itself; the first one visited for a guid is kept.
	 */
	private static void writeObjectContents(final ErsStream stream,
			final Operation operation) {
		// This handles rollup.
		Collection<ModifyAttributeValueOperation> attributeList = new ArrayList<ModifyAttributeValueOperation>();
		List<Operation> rolledupOps = operation.getRollupOperations();
		// Visits the rolled-up list from its last index down and the main operation last. For
		// example, with two rolled-up operations the order is get(1), get(0), then operation, so a
		// change in get(1) wins over the same attribute in operation.
		for (int i = rolledupOps.size(); i >= 0; i--) {
			Operation thisOp;
			if (i == 0)
				thisOp = operation;
			else
				thisOp = rolledupOps.get(i - 1);
			switch (thisOp.getType()) {
			case VALUE_CHANGE:
				ModifyAttributeValueOperation thisMavo = (ModifyAttributeValueOperation) thisOp;
				boolean alreadyExists = false;
				for (ModifyAttributeValueOperation aMavo : attributeList) {

					// Guids are compared by value here, so equal guids held in different
					// instances count as the same attribute definition.
					if (aMavo.getAttributeDefinitionGuid().equals(thisMavo
							.getAttributeDefinitionGuid())) {
						alreadyExists = true;
						break;
					}
				}

				if (!alreadyExists)
					attributeList.add(thisMavo);
				break;
			default:
				break;
			}
		}

		// No ATTRIBUTES element is written when there are no value changes, such as a create with
		// no attribute edits.
		if (!attributeList.isEmpty())
			writeAttributes(stream, attributeList);
	}

	/**
	 * Writes one ATTRIBUTE per kept operation, keyed by its attribute definition guid.
	 */
	private static void writeAttributes(
			final ErsStream stream,
			final Collection<ModifyAttributeValueOperation> attributeList) {
		stream.openElement(Element.ATTRIBUTES);
		for (ModifyAttributeValueOperation mavo : attributeList) {
			stream.openElement(Element.ATTRIBUTE);
			stream.writeAttribute(Attribute.ATTRIBUTE_DEFINITION_ID, mavo.getAttributeDefinitionGuid());

			String serverValue = mavo.getNewValue() == null ? null
					: mavo.getNewValue().toString(); // get new value
																// from
																// attribute
																// value
			
			if (serverValue == null) {
				// A null new value is sent as REMOVE=true, with no value attributes.
				stream.writeAttribute(Attribute.REMOVE, true);
			} else {
				// The same string goes into both VALUE and PLAIN_VALUE, and ENCODED is set to
				// "none".
				stream.writeAttribute(Attribute.VALUE, serverValue);
				stream.writeAttribute(Attribute.PLAIN_VALUE, serverValue);
				stream.writeAttribute(Attribute.ENCODED, "none");
			}
			stream.closeElement();
		}
		stream.closeElement();
	}
}
