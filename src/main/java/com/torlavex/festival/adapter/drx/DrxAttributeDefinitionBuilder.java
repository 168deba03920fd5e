package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * This class is responsible for creating and updating instances of type
 * AttributeDefinition from a drx file.
 * 
 */
@ThreadSafe
@Immutable
class DrxAttributeDefinitionBuilder implements DrxConstants {
	private static final String LIST_DELIM = ",";

	/**
	 * creates and updates instances of type AttributeDefinition.
	 * 
	 * @param resultIterator
	 *            the iterator being used for reading the data.
	 * @param objectManager
	 *            used for aquiring objects
	 * @param typeSystemManager
	 *            used for aquiring objects
	 */
	public static void updateObjects(XmlResultIterator resultIterator, ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager) {
		// For each attribute definition found, either create or reset the
		// corresponding instances.
		while (resultIterator.hasElement()) {
			// The GUID is read again inside updateObject, so the acquired definition ends up
			// carrying the same GUID.
			Guid guid = DrxXmlUtils.getAttributeGuid(resultIterator);
			AttributeDefinition ad = typeSystemManager.aquireAttributeDefinition(guid);
			updateObject(resultIterator, ad, objectManager, typeSystemManager);
			resultIterator.getNext();
		}
	}

	/**
	 * @param ri
	 *            the iterator being used for reading the data.
	 * @param ad
	 *            the object to update with the data from the drx file.
	 * @param objectManager
	 *            used for aquiring objects
	 * @param typeSystemManager
	 *            used for aquiring objects
	 */
	public static void updateObject(XmlResultIterator ri, AttributeDefinition ad, ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager) {
		// The iterator must be positioned on an attribute-definition element; any other element
		// fails here before anything is changed.
		ri.assertElement(Element.ATTRIBUTE_DEFINITION);
		// Set the simple attributes.
		ad.setGuid(DrxXmlUtils.getAttributeGuid(ri));
		// Local data is reset before the attributes are applied, so values from an earlier read do
		// not survive a re-read of the same definition.
		ad.resetLocalData();
		ad.setDisplayName(ri.getAttribute(Attribute.DISPLAY_NAME));
		ad.setSystem(ri.getAttributeBool(Attribute.SYSTEM));
		ad.setSystemMaintained(ri.getAttributeBool(Attribute.IS_SYSTEM_MAINTAINED));
		ad.setPrivate(ri.getAttributeBool(Attribute.PRIVATE));
		ad.setHistory(ri.getAttributeBool(Attribute.HISTORY));
		ad.setInherits(ri.getAttributeBool(Attribute.INHERITS));
		ad.setDescription(ri.getAttribute(Attribute.DESCRIPTION));
		ad.setCurrency(ri.getAttribute(Attribute.CURRENCY));
		ad.setShortName(ri.getAttribute(Attribute.SHORT_NAME));
		ad.setAttributeType(typeSystemManager.aquireAttributeType(DrxXmlUtils.getAttributeGuid(ri,
				Attribute.ATTRIBUTE_TYPE_ID)));
		// set values that are specific.
		if (ri.hasAttribute(Attribute.MANDATORY)) {
			// Mandatory, maximum, minimum and precision are only set when present, so after the
			// reset a missing attribute keeps whatever default the reset leaves.
			ad.setMandatory(ri.getAttributeBool(Attribute.MANDATORY));
		}
		if (ri.hasAttribute(Attribute.MAXIMUM)) {
			ad.setMaximum(ri.getAttribute(Attribute.MAXIMUM));
		}
		if (ri.hasAttribute(Attribute.MINIMUM)) {
			ad.setMinimum(ri.getAttribute(Attribute.MINIMUM));
		}
		if (ri.hasAttribute(Attribute.PRECISION)) {
			ad.setPrecision(ri.getAttributeInt(Attribute.PRECISION));
		}
		// set the container if it is referenced.
		if (ri.hasAttribute(Attribute.CONTAINER_GUID)) {
			Guid aGuid = DrxXmlUtils
					.getAttributeGuid(ri, Attribute.CONTAINER_GUID);
			ad.setContainerGuid(aGuid);
			// The container GUID is reported to the object manager as one the server knows about.
			objectManager.notifyServerGuid(aGuid);
		}
		// Set any parents that the object is dependent on be created.
		if (ri.hasAttribute(Attribute.PARENT_DEFINITION_ID)) {
			Guid guid = DrxXmlUtils.getAttributeGuid(ri, Attribute.PARENT_DEFINITION_ID);
			// Acquiring the parent by GUID returns a usable object even if that definition has not
			// been read yet, so the order of definitions in the file does not matter.
			AttributeDefinition parent = typeSystemManager
					.aquireAttributeDefinition(guid);
			ad.setParentDefinition(parent);
		}
		if (ri.hasAttribute(Attribute.EXPLICIT_DEFINITION_ID)) {
			Guid guid = DrxXmlUtils.getAttributeGuid(ri, Attribute.EXPLICIT_DEFINITION_ID);
			AttributeDefinition global = typeSystemManager
					.aquireAttributeDefinition(guid);
			ad.setGlobalDefinition(global);
		}
		// special case for enumerated types.
		if (ri.hasNonBlankAttribute(Attribute.VISIBILITY_LIST) && ri.hasNonBlankAttribute(Attribute.DISPLAY_LIST)) {
			List<Integer> visibilityList = parseList(ri.getAttribute(Attribute.VISIBILITY_LIST));
			List<Integer> displayList = parseList(ri.getAttribute(Attribute.DISPLAY_LIST));
			ad.setEnumerationSpecialization(visibilityList, displayList);
		}
		// loop through child elements.
		XmlResultIterator children = ri.getChildIterator();
		while (children.hasElement()) {
			switch (Element.getElement(children.getElementName())) {
			// Set the default value.
			case DEFAULT_ATTRIBUTE:
				//TODO need to check if the value is of collection type.
				boolean undefined = children.getAttributeBool(Attribute.UNDEFINED);
				ad.setDefault(DrxHierarchyObjectBuilder.getDrmlValue(children, undefined));
				break;
			case ATTRIBUTE_DEF_DELTA:
				// The delta flags are read from the child element.
				updateDefDelta(children, ad);
				break;
			// Ignore all others.
			default:
				break;
			}
			children.getNext();
		}
	}

	private static void updateDefDelta(XmlResultIterator ri, AttributeDefinition ad) {
		// TODO See if we should check that the delta contains values that are
		// specializable
		// or if that is handled correctly in the backend tool.
		ad.clearAllSpecializationFlags();
		if (ri.hasAttribute(Attribute.MAXIMUM)) {
			ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.MAXIMUM,
					ri.getAttributeBool(Attribute.MAXIMUM));
		}
		if (ri.hasAttribute(Attribute.MINIMUM)) {
			ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.MINIMUM,
					ri.getAttributeBool(Attribute.MINIMUM));
		}
		if (ri.hasAttribute(Attribute.DESCRIPTION)) {
			ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.DESCRIPTION,
					ri.getAttributeBool(Attribute.DESCRIPTION));
		}
		if (ri.hasAttribute(Attribute.DEFAULT)) {
			ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT,
					ri.getAttributeBool(Attribute.DEFAULT));
		}
		if (ri.hasAttribute(Attribute.INHERITS)) {
			ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.INHERITS,
					ri.getAttributeBool(Attribute.INHERITS));
		}
	}

	/**
	 * Writes an object to a stream for use in changing the object.
	 * 
	 * @param obj
	 *            the object to be written.
	 * @return a stream to be sent to the server for modifying an object.
	 */
	public static DrxStream writeChanges(AttributeDefinition obj) {
		// Global definitions are written as a full attribute-definition set; all others are
		// written as a specialization under their parent.
		if (obj.isGlobal()) {
			return writeGlobalChanges(obj);
		}
		return writeSpecialisedChanges(obj);
	}

	/**
	 * Writes the specialized changes of the given object into a new stream.
	 * 
	 * @param ad
	 *            the attribute definition which specialized changes will be
	 *            written.
	 * @return the stream holding the specialized changes.
	 */
	public static DrxStream writeSpecialisedChanges(AttributeDefinition ad) {

		InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
		DrxStream stream = new DrxStream();
		stream.openElement(Element.ATTRIBUTE_DEFINITION);
		// New objects have no GUID on the server yet, so the GUID attribute is left out for them.
		if (!iad.isNew()) {
			stream.writeAttribute(iad.getGuid());
		}
		stream.writeAttribute(Attribute.CONTAINER_GUID, iad.getContainerGuid());
		// A specialized definition must have a parent definition; without one this call fails with
		// a null dereference.
		stream.writeAttribute(Attribute.PARENT_DEFINITION_ID, iad.getParentDefinition().getGuid());
		stream.openElement(Element.ATR_DEF_SPECIALISATION);
		// TODO fix for specialization in single case
		stream.openElement(Element.SPECIALISED_ATTRIBUTES);
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.INHERITS)) {
			stream.writeAttribute(Attribute.INHERITS, iad.isInherits());
		}
		// If the object has minmax it might be changed.
		if (iad.hasMinMax()) {
			if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.MAXIMUM)) {
				stream.writeAttribute(Attribute.MAXIMUM, iad.getMaximumValue()
						.getServerPlainValue(iad));
			}
			if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.MINIMUM)) {
				stream.writeAttribute(Attribute.MINIMUM, iad.getMinimumValue().getServerPlainValue(iad));
			}
		}
		// check if changed
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DESCRIPTION)) {
			stream.writeAttribute(Attribute.DESCRIPTION, iad.getDescription());
		}

		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION)
				&& iad.getFundamentalType() == AttributeDefinition.Type.ENUMERATION) {
			stream.writeAttribute(Attribute.SORT_LIST, toString(iad.getSortList()));
			stream.writeAttribute(Attribute.DISPLAY_LIST, toString(iad.getDisplayList()));
			stream.writeAttribute(Attribute.VISIBILITY_LIST, toString(iad.getVisibilityList()));
		}

		// Closes the specialised-attributes element.
		stream.closeElement();
		// Write enumeration specific parts
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION)
				&& iad.getFundamentalType() == AttributeDefinition.Type.ENUMERATION) {
			stream.openElement(Element.ENUMERATION);
			// add all new items
			for (int added : iad.getAddedIndexList()) {
				stream.openElement(Element.ADDED);
				stream.writeAttribute(Attribute.INDEX, added);
				stream.closeElement();
			}
			for (int removed : iad.getRemovedIndexList()) {
				stream.openElement(Element.REMOVED);
				stream.writeAttribute(Attribute.INDEX, removed);
				stream.closeElement();
			}
			stream.closeElement();
		}
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT)) {
			stream.openElement(Element.DEFAULT_ATTRIBUTE);
			// Values are not supported except for plain vlaues.
			AttributeValue dv = iad.getDefaultValue();
			// An undefined default is sent as a remove request instead of a value.
			if (dv.isDefined()) {
				String plainValue = dv.getServerPlainValue(iad);
				stream.writeAttribute(Attribute.PLAIN_VALUE, plainValue);
				// The same plain value is written as both the plain value and the value, marked as
				// not encoded.
				stream.writeAttribute(Attribute.VALUE, plainValue);
				stream.writeAttribute(Attribute.ENCODED, "none");
			} else {
				stream.writeAttribute(Attribute.REMOVE, true);
			}
			stream.closeElement();
		}
		// Closes the specialisation element and then the attribute-definition element, in reverse
		// order of opening.
		stream.closeElement();
		stream.closeElement();
		return stream;
	}

	/**
	 * Writes the global changes of the given object into a new stream.
	 * 
	 * @param ad
	 *            the attribute definition which global changes will be written.
	 * @return the stream holding the global changes.
	 */
	public static DrxStream writeGlobalChanges(AttributeDefinition ad) {
		InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
		DrxStream stream = new DrxStream();
		stream.openElement(Element.ATTRIBUTE_DEFINITION_SET);
		stream.openElement(Element.ATTRIBUTE_DEFINITION);
		if (!iad.isNew()) {
			stream.writeAttribute(iad.getGuid());
		}
		stream.writeAttribute(Attribute.ATTRIBUTE_TYPE_ID, iad.getAttributeType().getGuid());
		stream.writeAttribute(Attribute.MANDATORY, iad.isMandatory());
		stream.writeAttribute(Attribute.HISTORY, iad.recordsHistory());
		stream.writeAttribute(Attribute.DISPLAY_NAME, iad.getDisplayName());
		stream.writeAttribute(Attribute.SHORT_NAME, iad.getShortName());
		stream.writeAttribute(Attribute.INHERITS, iad.isInherits());
		// Write min max values
		if (iad.hasMinMax()) {
			stream.writeAttribute(Attribute.MAXIMUM, iad.getMaximumValue()
					.getServerPlainValue(iad));
			stream.writeAttribute(Attribute.MINIMUM, iad.getMinimumValue().getServerPlainValue(iad));
		}
		// Write enumeration specific parts
		if (iad.isEnumerated()) {
			// add the lists
			stream.writeAttribute(Attribute.SORT_LIST, toString(iad.getSortList()));
			stream.writeAttribute(Attribute.DISPLAY_LIST, toString(iad.getDisplayList()));
			stream.writeAttribute(Attribute.VISIBILITY_LIST, toString(iad.getVisibilityList()));
		}
		AttributeValue dv = iad.getDefaultValue();
		// Unlike the specialized form, an undefined default is left out here instead of being sent
		// as a remove.
		if (dv.isDefined()) {
			String plainValue = dv.getServerPlainValue(iad);
			stream.openElement(Element.DEFAULT_ATTRIBUTE);
			stream.writeAttribute(Attribute.PLAIN_VALUE, plainValue);
			stream.writeAttribute(Attribute.VALUE, plainValue);
			stream.writeAttribute(Attribute.ENCODED, "none");
			stream.closeElement();
		}
		// Closes the attribute-definition element and then the set element.
		stream.closeElement();
		stream.closeElement();
		return stream;
	}

	private static List<Integer> parseList(String stringRep) {
		// Null or empty input gives null, not an empty list.
		if (stringRep == null || stringRep.length() == 0)
			return null;
		String[] intStrs = stringRep.split(LIST_DELIM);
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < intStrs.length; i++) {
			// Each item is parsed as it stands; a blank or spaced item such as "1, 2" throws
			// NumberFormatException. For example, "3,1,2" gives [3, 1, 2].
			list.add(Integer.valueOf(intStrs[i]));
		}
		return list;
	}

	/**
	 * Creates a delimited string from a list.
	 * 
	 * @param list
	 *            to be converted.
	 * @return the string representation of the list.
	 */
	private static String toString(List<Integer> list) {
		// Writes the inverse of parseList: [3, 1, 2] becomes "3,1,2", and an empty list becomes
		// "".
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < list.size(); j++) {
			if (j > 0) {
				buf.append(LIST_DELIM);
			}
			buf.append(list.get(j).toString());
		}
		return buf.toString();
	}
}
