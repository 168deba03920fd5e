/*
 * Translates attribute definitions between the server's XML and local AttributeDefinition objects,
 * in both directions. On the read side, updateObjects walks a result iterator and acquires each
 * definition by guid from the type-system accesser. It then hands each one to updateObject, which
 * resets it, copies its XML attributes, resolves a single- or multi-valued type, records user
 * permissions in the caller's map, reads child elements, and finally fires UPDATED_FROM_SERVER. On
 * the write side, writeChanges picks the global or the specialised form and returns an ErsStream
 * built from matched open/close element pairs. Comma-separated integer lists are parsed and joined
 * with the shared LIST_DELIM.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Factory class which builds Attribute Definitions from xml and generates
 * xml for updating attribute definitions.
 */
@ThreadSafe
class ErsAttributeDefinitionBuilder implements ErsConstants 
{
	/**
	 * Separator for enumeration index lists in both directions: parseList splits on it and
	 * toString joins with it, so "3,1,2" becomes [3,1,2] and back.
	 */
	private static final String LIST_DELIM = ",";

    /**
     * Updates an iterator of definitions from the specified iterator.
     * @param result
     */
    public static void updateObjects(XmlResultIterator result, ObjectManager objectManager, TypeSystemAccesser typeSystemManager, Map<Guid, UserPermissions> attrDefUserPermissions) 
    {
    	// The loop advances the caller's own iterator, so result is exhausted on return. Each
    	// element needs a mandatory guid, which is read here to acquire the definition and read
    	// again inside updateObject.
    	for (XmlResultIterator ri = result; ri.hasElement(); ri.getNext()) 
    	{
    		Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
    		AttributeDefinition ad = typeSystemManager.aquireAttributeDefinition(guid);
   			updateObject(ri, ad, objectManager, typeSystemManager, attrDefUserPermissions);
    	}
    }

    /**
     * Maps display names found in the xml to their ERS display names.
     */
    private static Map<String,String> attrDefNameMapping = new HashMap<String, String>();
    static {
    	// Only these seven leading-underscore names are renamed; every other display name passes
    	// through unchanged.
    	attrDefNameMapping.put("_Modified By", "Last Modified By");
    	attrDefNameMapping.put("_Modified On", "Last Modified On");
    	attrDefNameMapping.put("_Created By", "Created By");
    	attrDefNameMapping.put("_Created On", "Created On");
    	attrDefNameMapping.put("_RequirementText", "Object Text");
    	attrDefNameMapping.put("_HeadingText", "Object Heading");
    	attrDefNameMapping.put("_Paragraph Number", "Object Number");
    }

    /**
     * Looks the XML name up in attrDefNameMapping and falls back to the input, e.g. "_Created On"
     * gives "Created On" while "Priority" gives "Priority"; a null name yields null because
     * HashMap.get(null) finds no key here.
     */
    private static String getErsDisplayName(String xmlDisplayName)
    {
		String ersDisplayName = attrDefNameMapping.get(xmlDisplayName);
    	if (ersDisplayName != null)
    	{
    		return ersDisplayName;
    	}
    	return xmlDisplayName;
    }

    /**
     * Updates an attribute from the supplied iterator.
     * @param ri XmlIterator positioned on the AttributeDefinition element.
     * This iterator must correspond to the AttributeDefinition argument.
     * @param ad AttributeDefinition
     */
    public static void updateObject(XmlResultIterator ri, AttributeDefinition ad, ObjectManager objectManager, TypeSystemAccesser typeSystemManager, Map<Guid, UserPermissions> attrDefUserPermissions)
    {
        // Fails before anything is changed if the iterator is not on an attribute-definition
        // element.
        ri.assertElement(Element.ATTRIBUTE_DEFINITION);
        ad.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));
        // Local data is reset before the setters run; fields further down that are set only when
        // their XML attribute or child is present keep whatever the reset leaves.
        ad.resetLocalData();
        ad.setDisplayName(getErsDisplayName(ri.getAttribute(Attribute.DISPLAY_NAME)));
        ad.setSystem(ri.getAttributeBool(Attribute.SYSTEM));
        ad.setSystemMaintained(ri.getAttributeBool(Attribute.IS_SYSTEM_MAINTAINED));
        ad.setPrivate(ri.getAttributeBool(Attribute.PRIVATE));
        ad.setHistory(ri.getAttributeBool(Attribute.HISTORY));
        ad.setInherits(ri.getAttributeBool(Attribute.INHERITS));
        ad.setDescription(ri.getAttribute(Attribute.DESCRIPTION));
        ad.setCurrency(ri.getAttribute(Attribute.CURRENCY));
        ad.setShortName(ri.getAttribute(Attribute.SHORT_NAME));
        // The mandatory type id always names the single-valued type, even when the definition is
        // multi-valued.
        Guid singleGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri,Attribute.ATTRIBUTE_TYPE_ID);
        AttributeType singleAttributeType = typeSystemManager.aquireAttributeType(singleGuid);
        AttributeType attributeType = singleAttributeType;
        boolean isMulti = ri.getAttributeBool(Attribute.MULTI);
        // A multi-valued definition gets its own type, acquired under a guid derived from the
        // single type's guid, copied from the single type, flagged multi-valued and notified; the
        // definition then points at that type instead of the single one.
        if (isMulti) {
        	Guid multiGuid = ErsGuid.createMultiAttrTypeGuid(singleGuid);
        	attributeType = typeSystemManager.aquireAttributeType(multiGuid);
        	attributeType.populateFrom(singleAttributeType);
        	attributeType.setMultiValue(true);
        	attributeType.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        }
        ad.setAttributeType(attributeType);
        // Maximum and minimum come from the resolved type's additional information keyed by the
        // XML tag names, not from the definition element; a missing key leaves the definition's
        // value untouched.
        String maxValue = (String)attributeType.getAdditionalInformation(Attribute.MAXIMUM.getXmlTag());
        if(null!=maxValue)
        {
           ad.setMaximum(maxValue);
        }
        String minValue = (String)attributeType.getAdditionalInformation(Attribute.MINIMUM.getXmlTag());
        if(null!=minValue)
        {
            ad.setMinimum(minValue);
        }

        if (ri.hasAttribute(Attribute.MANDATORY)) 
        {
            ad.setMandatory(ri.getAttributeBool(Attribute.MANDATORY));
        }
        if (ri.hasAttribute(Attribute.PRECISION)) 
        {
            // A non-numeric precision throws NumberFormatException, which aborts the update before
            // the UPDATED_FROM_SERVER event.
            ad.setPrecision(Integer.parseInt(ri.getAttribute(Attribute.PRECISION)));
        }
        if (ri.hasAttribute(Attribute.USER_PERMISSIONS)) 
        {
        	// Permissions go into the caller's map keyed by this definition's guid, replacing any
        	// earlier entry; an element without the attribute leaves an old entry in place.
        	attrDefUserPermissions.put(ad.getGuid(), ErsUserPermissions.computePermissions(ri.getAttribute(Attribute.USER_PERMISSIONS)));
        }
        Guid guid;
        guid = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.CONTAINER_GUID);
        if(null!=guid)
        {
            ad.setContainerGuid(guid);
            // The container guid is set on the definition and also reported to the object manager.
            objectManager.notifyServerGuid(guid);
        }
        guid = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.PARENT_DEFINITION_ID);
        if (null != guid) 
        {
            AttributeDefinition parent = typeSystemManager.aquireAttributeDefinition(guid);
            ad.setParentDefinition(parent);
        }
        guid = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.EXPLICIT_DEFINITION_ID);
        if (null != guid) 
        {
            AttributeDefinition global = typeSystemManager.aquireAttributeDefinition(guid);
            ad.setGlobalDefinition(global);
        }
        // Enumeration specialisation is applied only when both lists are non-blank; if only one is
        // present, neither is used.
        if (ri.hasNonBlankAttribute(Attribute.VISIBILITY_LIST)) {
        	if (ri.hasNonBlankAttribute(Attribute.DISPLAY_LIST)) {
        		List<Integer> visibilityList = parseList(ri.getAttribute(Attribute.VISIBILITY_LIST));
        		List<Integer> displayList = parseList(ri.getAttribute(Attribute.DISPLAY_LIST));
        		ad.setEnumerationSpecialization(visibilityList, displayList);
        	}
        }        
        // Child elements are read after all attributes; getNext runs for every child, including
        // ignored ones, so the loop always advances.
        XmlResultIterator childIterator = ri.getChildIterator();
        while (childIterator.hasElement()) 
        {
            switch(Element.getElement(childIterator.getElementName()))
            {
	            case DEFAULT_ATTRIBUTE:
	                ad.setDefault(ErsHierarchyObjectBuilder.getDrmlValue(childIterator));
	                break;
	            case ATTRIBUTE_DEF_DELTA:
	            	updateDefDelta(childIterator, ad);
	            	break;
	            default:
	            	//No other elements are processed here.
	            	break;
            }
            childIterator.getNext();
        }
        
        // Fired last, so listeners see the definition with its type, parents and children already
        // applied.
        ad.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    /**
     * All flags are cleared first so that only the attributes present on this delta element end up
     * specialised; each value is read as a boolean. For example, a delta with only MAXIMUM="true"
     * leaves DESCRIPTION, DEFAULT and the others cleared.
     */
    private static void updateDefDelta(XmlResultIterator ri, AttributeDefinition ad) {
    	ad.clearAllSpecializationFlags();
    	if (ri.hasAttribute(Attribute.MAXIMUM)) {
    		ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.MAXIMUM, ri.getAttributeBool(Attribute.MAXIMUM));
    	}
    	if (ri.hasAttribute(Attribute.MINIMUM)) {
    		ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.MINIMUM, ri.getAttributeBool(Attribute.MINIMUM));
    	}
    	if (ri.hasAttribute(Attribute.DESCRIPTION)) {
    		ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.DESCRIPTION, ri.getAttributeBool(Attribute.DESCRIPTION));
    	}
    	if (ri.hasAttribute(Attribute.DEFAULT)) {
    		ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT, ri.getAttributeBool(Attribute.DEFAULT));
    	}
    	if (ri.hasAttribute(Attribute.INHERITS)) {
    		ad.setSpecialized(AttributeDefinitionImp.SpecializedValue.INHERITS, ri.getAttributeBool(Attribute.INHERITS));
    	}
    }

    /**
     * 
     * @param obj AttributeDefinition
     * @return ErsStream
     */
	public static ErsStream writeChanges(AttributeDefinition obj) 
	{
		// Global definitions are written in full; non-global ones write only their specialised
		// values against a parent.
		if (obj.isGlobal()) 
		{
			return writeGlobalChanges(obj);
		} 
		else 
		{
			return writeSpecialisedChanges(obj);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static ErsStream writeSpecialisedChanges(AttributeDefinition ad) 
	{
        // Builds ATTRIBUTE_DEFINITION > ATR_DEF_SPECIALISATION > SPECIALISED_ATTRIBUTES, followed
        // by optional ENUMERATION and DEFAULT_ATTRIBUTE children of the specialisation element.
        // The three closeElement calls at the end unwind that nesting in order.
        ErsStream stream = new ErsStream();
        InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
        stream.openElement(Element.ATTRIBUTE_DEFINITION);
        // New definitions are written without a guid; existing ones are identified by it.
        if (!iad.isNew())
        {
            stream.writeAttribute(iad.getGuid());
        }
        stream.writeAttribute(Attribute.CONTAINER_GUID, iad.getContainerGuid());
        // getParentDefinition must not be null here, since its guid is always written.
        stream.writeAttribute(Attribute.PARENT_DEFINITION_ID, iad.getParentDefinition().getGuid());
        stream.openElement(Element.ATR_DEF_SPECIALISATION);
        stream.openElement(Element.SPECIALISED_ATTRIBUTES);
        if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.INHERITS))
        {
            stream.writeAttribute(Attribute.INHERITS, iad.isInherits());
        }
        // Maximum and minimum are written only when the definition has a range and each bound is
        // flagged as specialised.
        if (iad.hasMinMax())
        {
            if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.MAXIMUM))
            {
                stream.writeAttribute(Attribute.MAXIMUM, iad.getMaximumValue().getServerPlainValue(iad));
            }
            if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.MINIMUM))
            {
                stream.writeAttribute(Attribute.MINIMUM, iad.getMinimumValue().getServerPlainValue(iad));
            }
        }
        if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DESCRIPTION))
        {
            stream.writeAttribute(Attribute.DESCRIPTION, iad.getDescription());
        }
        // Lists are written only when the enumeration flag is set and the fundamental type is
        // ENUMERATION, e.g. a sort list [0,2,1] is written as "0,2,1".
        if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION) && iad.getFundamentalType() == AttributeDefinition.Type.ENUMERATION) {
            stream.writeAttribute(Attribute.SORT_LIST, toString(iad.getSortList()));
            stream.writeAttribute(Attribute.DISPLAY_LIST, toString(iad.getDisplayList()));
            stream.writeAttribute(Attribute.VISIBILITY_LIST, toString(iad.getVisibilityList()));
        }
        // Closes SPECIALISED_ATTRIBUTES so that the enumeration and default elements become
        // siblings of it inside the specialisation element.
        stream.closeElement();
        if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION) && iad.getFundamentalType() == AttributeDefinition.Type.ENUMERATION)
        {
            // Each added or removed enumeration index gets its own empty element carrying just
            // that index.
            stream.openElement(Element.ENUMERATION);
            // A non-Integer element would fail with ClassCastException during unboxing.
            for (Integer addedIndex : iad.getAddedIndexList())
            {
                int added = addedIndex;
                stream.openElement(Element.ADDED);
                stream.writeAttribute(Attribute.INDEX, added);
                stream.closeElement();
            }
            for (Integer removedIndex : iad.getRemovedIndexList())
            {
                int removed = removedIndex;
                stream.openElement(Element.REMOVED);
                stream.writeAttribute(Attribute.INDEX, removed);
                stream.closeElement();
            }
            stream.closeElement();
        }
        if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT))
        {
            stream.openElement(Element.DEFAULT_ATTRIBUTE);
            AttributeValue dv = iad.getDefaultValue();
            // A defined default writes the same plain string as both PLAIN_VALUE and VALUE, with
            // ENCODED set to "none"; an undefined but specialised default writes REMOVE=true
            // instead.
            if (dv.isDefined())
            {
               String plainValue = dv.getServerPlainValue(iad);
               stream.writeAttribute(Attribute.PLAIN_VALUE, plainValue);
               stream.writeAttribute(Attribute.VALUE, plainValue);               
               stream.writeAttribute(Attribute.ENCODED, "none");
            } 
            else 
            {
                stream.writeAttribute(Attribute.REMOVE, true);
            }
            stream.closeElement();
        }
        stream.closeElement();
        stream.closeElement();
		return stream;
	}
	
	/**
	 * Wraps a single ATTRIBUTE_DEFINITION in ATTRIBUTE_DEFINITION_SET and writes the core
	 * properties unconditionally, whatever their specialisation flags.
	 */
	public static ErsStream writeGlobalChanges(AttributeDefinition ad) 
	{
        ErsStream stream = new ErsStream();
        InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
        stream.openElement(Element.ATTRIBUTE_DEFINITION_SET);
        stream.openElement(Element.ATTRIBUTE_DEFINITION);
        if (!iad.isNew())
        {
            stream.writeAttribute(iad.getGuid());
        }
        stream.writeAttribute(Attribute.ATTRIBUTE_TYPE_ID, iad.getAttributeType().getGuid());
        stream.writeAttribute(Attribute.MANDATORY, iad.isMandatory());
        stream.writeAttribute(Attribute.HISTORY, iad.recordsHistory());
        stream.writeAttribute(Attribute.DISPLAY_NAME, iad.getDisplayName());
        stream.writeAttribute(Attribute.SHORT_NAME, iad.getShortName());
        stream.writeAttribute(Attribute.INHERITS, iad.isInherits());
        // Unlike the specialised form, both bounds are written together whenever the definition
        // has a range.
        if (iad.hasMinMax())
        {
           stream.writeAttribute(Attribute.MAXIMUM, iad.getMaximumValue().getServerPlainValue(iad));
           stream.writeAttribute(Attribute.MINIMUM, iad.getMinimumValue().getServerPlainValue(iad));
        }
        // The lists are gated on isEnumerated alone; no specialisation flag applies here.
        if (iad.isEnumerated()) {
            stream.writeAttribute(Attribute.SORT_LIST, toString(iad.getSortList()));
            stream.writeAttribute(Attribute.DISPLAY_LIST, toString(iad.getDisplayList()));
            stream.writeAttribute(Attribute.VISIBILITY_LIST, toString(iad.getVisibilityList()));
        }
        AttributeValue dv = iad.getDefaultValue();
        // An undefined default produces no element at all, whereas the specialised form writes a
        // REMOVE marker.
        if (dv.isDefined())
        {
           String plainValue = dv.getServerPlainValue(iad);
           stream.openElement(Element.DEFAULT_ATTRIBUTE);
           stream.writeAttribute(Attribute.PLAIN_VALUE, plainValue);
           stream.writeAttribute(Attribute.VALUE, plainValue);
           stream.writeAttribute(Attribute.ENCODED, "none");
           stream.closeElement();
        }
        stream.closeElement();
        stream.closeElement();
		return stream;
	}
	
	/**
	 * Returns null, not an empty list, for null or empty input. Otherwise each piece goes through
	 * Integer.valueOf: "4,0,7" gives [4,0,7], a trailing comma in "1,2," is dropped by split, and
	 * "1,,2" or " 2" throws NumberFormatException.
	 */
	private static List<Integer> parseList(String stringRep) {
		if (stringRep == null || stringRep.length() == 0) {
			return null;
		} else {
			String[] intStrs = stringRep.split(LIST_DELIM);
			List<Integer> list = new ArrayList<Integer>();
			for (int i=0;i<intStrs.length; i++) {
				list.add(Integer.valueOf(intStrs[i]));
			}
			return list;
		}
	}

	/**
	 * Joins the elements with LIST_DELIM and no spaces, so [4,0,7] gives "4,0,7" and an empty list
	 * gives ""; a null list or element throws NullPointerException.
	 */
	private static String toString(List<Integer> list) {
	    StringBuffer buf = new StringBuffer();
	    for (int j=0;j<list.size(); j++) {
	    	if (j>0){
	    		buf.append(LIST_DELIM);
	    	}
	    	buf.append(list.get(j).toString());
	    }
	    return buf.toString();
	}
	
}
