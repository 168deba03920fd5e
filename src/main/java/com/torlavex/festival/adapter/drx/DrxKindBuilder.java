package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Shared static state is limited to the read-only baseTypeMap and the concurrent unknownTags set.
 */
@ThreadSafe
@Immutable
abstract class DrxKindBuilder implements DrxConstants {
	/**
	 * Filled only in the static initialiser and never written afterwards, so the plain HashMap is
	 * read without locking.
	 */
	private static final HashMap<DrxConstants.Element, Kind.KindType> baseTypeMap;
	/**
	 * Used as a concurrent set of tag names already warned about; key and value are the same
	 * string.
	 */
	private static final ConcurrentHashMap<String, String> unknownTags;

	static {
		baseTypeMap = new HashMap<DrxConstants.Element, Kind.KindType>();
		baseTypeMap.put(DrxConstants.Element.LINK, Kind.KindType.LINK);
		baseTypeMap.put(DrxConstants.Element.LINK_SET, Kind.KindType.LINK_SET);
		baseTypeMap.put(DrxConstants.Element.DOCUMENT, Kind.KindType.DOCUMENT);
		baseTypeMap.put(DrxConstants.Element.FOLDER, Kind.KindType.FOLDER);
		baseTypeMap.put(DrxConstants.Element.OBJECT,
				Kind.KindType.INFORMATION_OBJECT);
		baseTypeMap.put(DrxConstants.Element.PROJECT,
				Kind.KindType.PROJECT);
		baseTypeMap.put(DrxConstants.Element.DATABASE, Kind.KindType.DATABASE);
		unknownTags = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Retrieves the Internal Kind Type concerned with a particular Element/Tag
	 * 
	 * @param tag
	 *            Element/Tag stored in Element Enum
	 * @return Internal Kind Type
	 */

	public static Kind.KindType getBaseKindType(
			final DrxConstants.Element tag) {
		Kind.KindType kt = baseTypeMap.get(tag);
		if (kt == null) {
			final String tagName = tag.getXmlTag();
			// putIfAbsent returns null only for the first caller with a given tag, so each unknown
			// tag is logged once even under concurrent calls.
			final Object outcome = unknownTags.putIfAbsent(tagName, tagName);
			if (outcome == null) {
				LogSystem.warn(DrxKindBuilder.class,
						"Unknown Xml Kind Tag Encountered: {0}", tagName);
			}
			// Unmapped tags map to UNKNOWN rather than null, so callers always receive a value.
			kt = Kind.KindType.UNKNOWN;
		}
		return kt;
	}

	/**
	 * Retrieves the Internal Kind Type concerned with a particular Element/Tag
	 * 
	 * @param xmlTag Xml tag name of the Element
	 * @return Internal Kind Type
	 */
	public static Kind.KindType getBaseKindType(final String xmlTag) {
		return getBaseKindType(DrxConstants.Element.getElement(xmlTag));
	}

	/**
	 * Updates(In Place) Model Objects with Server Information
	 * 
	 * @param resultIterator
	 *            Iterator Object joined to Server Request Connection
	 * @param objectManager
	 *            Internal Object Manager Object
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	public static void updateObjects(final XmlResultIterator resultIterator,
			final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {
		while (resultIterator.hasElement()) {
			final Guid guid = DrxXmlUtils.getAttributeGuid(resultIterator);

			// Kind resolution by GUID comes before filling it in, so the updated Kind is the
			// instance other objects already reference.
			final Kind kind = typeSystemManager.aquireKind(guid);
			DrxKindBuilder.updateObject(resultIterator, kind, objectManager,
					typeSystemManager);
			resultIterator.getNext();
		}
	}

	/**
	 * Updates a Kind Object with Server Information
	 * 
	 * @param ri
	 *            On Entry,the {@link XmlResultIterator}'s current position must
	 *            be at a Kind Element.
	 * @param ro
	 *            Kind Model Object to be Modified
	 * @param objectManager
	 *            Internal Object Manager Object
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	public static void updateObject(final XmlResultIterator ri,
			final TypeObject ro, final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {
		ri.assertElement(DrxConstants.Element.KIND);

		final Kind kind = (Kind) ro;
		// Clears earlier values so attributes absent from this element do not keep stale data.
		kind.resetLocalData();

		kind.setGuid(DrxXmlUtils.getAttributeGuid(ri));
		kind.setParentKind(typeSystemManager.aquireKind(DrxXmlUtils
				.getAttributeGuid(ri, DrxConstants.Attribute.PARENT_KIND_ID)));

		// An unreadable kind keeps only its GUID and parent; everything after this return is
		// skipped.
		if (ri.hasAttribute(DrxConstants.Attribute.UNREADABLE)) {
			kind.setUnreadable(ri
					.getAttributeBool(DrxConstants.Attribute.UNREADABLE));
			if (kind.isUnreadable()) {
				return;
			}
		}

		if (ri.hasAttribute(DrxConstants.Attribute.CONTAINER_GUID)) {
			final Guid aGuid = DrxXmlUtils.getAttributeGuid(ri,
					DrxConstants.Attribute.CONTAINER_GUID);
			kind.setContainerGuid(aGuid);
			// The container GUID is also reported to the object manager, not just stored on the
			// kind.
			objectManager.notifyServerGuid(aGuid);
		}

		kind.setDisplayName(ri
				.getAttribute(DrxConstants.Attribute.DISPLAY_NAME));
		kind.setSystem(ri.getAttributeBool(DrxConstants.Attribute.SYSTEM));
		kind.setPrivate(ri.getAttributeBool(DrxConstants.Attribute.PRIVATE));
		kind.setDescription(ri
				.getAttribute(DrxConstants.Attribute.DESCRIPTION));
		kind.setShortName(ri.getAttribute(DrxConstants.Attribute.SHORT_NAME));
		kind.setBaseType(getBaseKindType(ri
				.getAttribute(DrxConstants.Attribute.XML_TAG_NAME)));

		kind.setPrimaryAttribute(typeSystemManager
				.aquireAttributeDefinition(DrxXmlUtils.getAttributeGuid(ri,
						DrxConstants.Attribute.PRIMARY_ATTRIBUTE_GUID)));
		kind.setBaseKind(typeSystemManager.aquireKind(DrxXmlUtils
				.getAttributeGuid(ri, DrxConstants.Attribute.BASE_KIND_ID)));

		// The global kind is set only when the attribute is present; otherwise the value left by
		// resetLocalData remains.
		if (ri.hasAttribute(DrxConstants.Attribute.EXPLICIT_KIND_ID)) {
			kind.setGlobalKind(typeSystemManager.aquireKind(DrxXmlUtils
					.getAttributeGuid(ri,
							DrxConstants.Attribute.EXPLICIT_KIND_ID)));
		}

		final XmlResultIterator children = ri.getChildIterator();
		while (children.hasElement()) {
			// Only ATTRIBUTE_DEFINITION_ID_SET children are processed; other child elements are
			// skipped.
			switch (DrxConstants.Element.getElement(children.getElementName())) {
			case ATTRIBUTE_DEFINITION_ID_SET:
				updateAttributeDefinitions(children.getChildIterator(), kind,
						typeSystemManager);
				break;
			}
			children.getNext();
		}

	}

	private static void updateAttributeDefinitions(XmlResultIterator ri,
			Kind kind, TypeSystemAccesser typeSystemManager) {
		final IdentifiableObjectSet<AttributeDefinition> completeSet = new IdentifiableObjectSet<AttributeDefinition>();
		final IdentifiableObjectSet<AttributeDefinition> fixedSet = new IdentifiableObjectSet<AttributeDefinition>();

		while (ri.hasElement()) {
			final AttributeDefinition ad = typeSystemManager
					.aquireAttributeDefinition(DrxXmlUtils
							.getAttributeGuid(ri));
			completeSet.add(ad);
			// A definition without IS_REMOVABLE counts as removable; only an explicit false puts
			// it in the fixed set.
			if (ri.hasAttribute(DrxConstants.Attribute.IS_REMOVABLE)) {
				final boolean removable = ri
						.getAttributeBool(DrxConstants.Attribute.IS_REMOVABLE);
				if (!removable) {
					fixedSet.add(ad);
				}
			}
			ri.getNext();
		}
		// Both sets are replaced as a whole, so definitions absent from this element are dropped
		// from the kind.
		kind.setFixedAttributeDefinitions(fixedSet);
		kind.setAttributeDefinitions(completeSet);
	}

	/**
	 * Writes the changes of an object, as a global kind or as a
	 * specialisation depending on whether the object is global.
	 * 
	 * @param obj
	 * @return Drxstream, comprising the informaton of the changes that were
	 *         made locally to this object.
	 */
	public static DrxStream writeChanges(final TypeObject obj) {
		// Global kinds are sent as a full definition, others only as a difference from their
		// parent.
		if (obj.isGlobal()) {
			return writeGlobalChanges(obj);
		}
		return writeSpecialisedChanges(obj);
	}

	/**
	 * Writes the complete definition of a global kind.
	 * 
	 * @param obj
	 *            The modified/created object.
	 * @return a DrxStream, complete, able to be easily sent.
	 */
	public static DrxStream writeGlobalChanges(final TypeObject obj) {
		final Kind kind = (Kind) obj;
		final DrxStream stream = new DrxStream();
		stream.openElement(DrxConstants.Element.KIND_SET);
		stream.openElement(DrxConstants.Element.KIND);
		// A new kind is written without a GUID so the server assigns one.
		if (!kind.isNew()) {
			stream.writeAttribute(kind.getGuid());
		}
		stream.writeAttribute(DrxConstants.Attribute.DISPLAY_NAME, kind
				.getDisplayName());
		stream.writeAttribute(DrxConstants.Attribute.DESCRIPTION, kind
				.getDescription());
		stream.writeAttribute(DrxConstants.Attribute.SHORT_NAME, kind
				.getShortName());
		stream.writeAttribute(DrxConstants.Attribute.PARENT_KIND_ID, kind
				.getParentKind().getGuid());
		stream.writeAttribute(DrxConstants.Attribute.BASE_KIND_ID, kind
				.getBaseKind().getGuid());
		stream.openElement(DrxConstants.Element.ATTRIBUTE_DEFINITION_ID_SET);
		// Every definition is written with IS_REMOVABLE as the inverse of isFixed, the reverse of
		// how updateAttributeDefinitions reads it.
		for (AttributeDefinition ad : kind.getAttributeDefinitions()) {
			stream.openElement(DrxConstants.Element.ATTRIBUTE_DEFINITION_ID);
			stream.writeAttribute(ad.getGuid());
			stream.writeAttribute(DrxConstants.Attribute.IS_REMOVABLE, !kind
					.isFixed(ad));
			stream.closeElement();
		}
		// Closes ATTRIBUTE_DEFINITION_ID_SET, KIND and KIND_SET in that order.
		stream.closeElement();
		stream.closeElement();
		stream.closeElement();

		return stream;
	}
	
	/**
	 * Writes a specialised kind as the attribute definitions added to and
	 * removed from those of its parent kind.
	 */
	public static DrxStream writeSpecialisedChanges(final TypeObject obj) {
		final Kind kind = (Kind) obj;
		final DrxStream stream = new DrxStream();
		stream.openElement(DrxConstants.Element.KIND);
		if(! kind.isNew()) {
			stream.writeAttribute(kind.getGuid());
		}
		stream.writeAttribute(DrxConstants.Attribute.PARENT_KIND_ID, kind.getParentKind().getGuid());
		stream.writeAttribute(DrxConstants.Attribute.CONTAINER_GUID, kind.getContainerGuid());
		stream.openElement(DrxConstants.Element.KIND_DEF_SPECIALISATION);
		stream.openElement(DrxConstants.Element.DEFINITION_SET);
		// Example: parent {A, B}, own {B, C} writes ADDED C and REMOVED A; shared B is omitted.
		final Collection<AttributeDefinition> myDefs = kind.getAttributeDefinitions();
		final Collection<AttributeDefinition> parentDefs = kind.getParentKind().getAttributeDefinitions();
		for(final AttributeDefinition oneOfMine : myDefs) {
			if(!parentDefs.contains(oneOfMine)) {
				stream.openElement(DrxConstants.Element.ADDED);
				stream.writeAttribute(oneOfMine.getGuid());
				stream.closeElement();
			}
		}
		for(final AttributeDefinition oneOfParents : parentDefs) {
			if(!myDefs.contains(oneOfParents)) {
				stream.openElement(DrxConstants.Element.REMOVED);
				stream.writeAttribute(oneOfParents.getGuid());
				stream.closeElement();
			}
		}
		// Closes DEFINITION_SET, KIND_DEF_SPECIALISATION and KIND in that order.
		stream.closeElement();
		stream.closeElement();
		stream.closeElement();

		return stream;
	}
}
