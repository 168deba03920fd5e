/*
 * Builds and refreshes attribute types from ERS XML result iterators, and writes enumeration
 * changes back as an ERS stream. updateObjects walks a run of attribute-type elements, gets each
 * object from the type system accesser by its guid, and hands it to updateObject. updateObject
 * copies the element's attributes onto the object, then reads each attribute-type-constructor
 * child through updateEnumeration. That step places each value in a list at its own index, filling
 * gaps with null, and keys a TreeMap by sort order to get the display sequence of indexes.
 * writeChanges does the reverse; every method is static and keeps its state in locals.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Class that builds AttributeType objects from ERS XML
 */
@ThreadSafe
class ErsAttributeTypeBuilder implements ErsConstants {

    public ErsAttributeTypeBuilder() {
    };

    /**
     * The iterator must sit on the first element; this loop advances it, so the caller's iterator
     * ends past the last element. Each element must carry a guid.
     */
    public static void updateObjects(XmlResultIterator ri, TypeSystemAccesser typeSystemManager) {
        while (ri.hasElement()) {
            ErsGuid ersGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
            AttributeType at = typeSystemManager.aquireAttributeType(ersGuid);
            updateObject(ri, at, typeSystemManager);
            ri.getNext();
        }
    }

    public static void updateObject(XmlResultIterator ri, TypeObject ro, TypeSystemAccesser typeSystemManager) {

        AttributeType at = (AttributeType) ro;
        Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
        at.setGuid(guid);
        at.resetLocalData();

        at.setDisplayName(ri.getAttribute(Attribute.DISPLAY_NAME));
        at.setAlmType(ri.getAttribute(Attribute.ALM_TYPE));
        // Unrecognized fundamental type strings make getFundamentalType throw AdapterException, so
        // the children below are then not read.
        at.setFundamentalType(getFundamentalType(ri.getAttribute(Attribute.FUNDAMENTAL_TYPE)));

        at.addAdditionalInformation(Attribute.MAXIMUM.getXmlTag(), ri.getAttribute(Attribute.MAXIMUM));
        at.addAdditionalInformation(Attribute.MINIMUM.getXmlTag(), ri.getAttribute(Attribute.MINIMUM));

        XmlResultIterator children = ri.getChildIterator();

        while (children.hasElement()) {

            // Only attribute-type-constructor children are read; any other child element is
            // skipped.
            Element element = Element.getElement(children.getElementName());

            switch (element) {
                case ATTRIBUTE_TYPE_CONSTRUCTOR:
                	updateEnumeration(children, at);
                    break;
                default:
                    break;
            }

            children.getNext();
        }

        /*
         * Do not trigger a persist here; just notify observers that the data
         * has been updated from the server.
         */
         at.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    /**
     * Description comes from the constructor element, but only its first child is checked for an
     * enumeration, and the attribute type is then cast to Enumeration.
     */
    private static void updateEnumeration(XmlResultIterator  ri, AttributeType at) {
        at.setDescription(ri.getAttribute(Attribute.DESCRIPTION));

        ri = ri.getChildIterator();

        if(Element.getElement(ri.getElementName())==Element.ENUMERATION ){
	            Enumeration enumeration = (Enumeration) at;
	            enumeration.setBaseType(ri.getAttribute(Attribute.BASE_TYPE));

	            // Stays -1 when the attribute is absent, which skips the padding step below.
	            int nextIndex = -1;
	            if(ri.hasAttribute(Attribute.NEXT_INDEX)){
	            	nextIndex = ri.getAttributeInt(Attribute.NEXT_INDEX);
	            }

	            XmlResultIterator enumItems = ri.getChildIterator();

	            ArrayList<String> valueList = new ArrayList<String>();
	            TreeMap<Integer, Integer> sortMap = new TreeMap<Integer, Integer>(); // this class is not thread safe but
	                                                                                 // its local to this method so it
	                                                                                 // should be ok

	            while (enumItems.hasElement()) {
	            	String value = enumItems.getAttribute(Attribute.VALUE);
	                int xtIndex = enumItems.getAttributeInt(Attribute.INDEX);
	                int sortOrder = enumItems.getAttributeInt(Attribute.SORT_ORDER);
	                // Example: entries (index 0, sort 2) and (index 3, sort 1) give sortMap {1:3,
	                // 2:0} and valueList [v0, null, null, v3].
	                addSortOrder(sortMap, sortOrder, xtIndex);
	                addValue(valueList, xtIndex, value);
	                enumItems.getNext();
	            }

	            // TreeMap values come back in ascending sort-order key, so the example above gives
	            // sortList [3, 0].
	            List<Integer> sortList = new ArrayList<Integer>(sortMap.values());

				if (nextIndex > 0) {
					// With nextIndex 6, valueList grows to at least 6 entries so indexes 0 to 5
					// all exist, unused ones holding null.
					ensurePosition(valueList, nextIndex - 1);
				}

				enumeration.setEnumerationValues(valueList, sortList);
        }
    }

    /**
     * A duplicate sort order replaces the index stored earlier under that key, so only the last
     * entry read keeps that position.
     */
    public static void addSortOrder(TreeMap<Integer, Integer> sortMap, int order, int xtIndex) {
        sortMap.put(order, xtIndex);
    }

    /**
     * Appends nulls until the list size exceeds xtIndex: size 2 and xtIndex 4 add slots 2, 3 and
     * 4, giving size 5. An index already in range leaves the list unchanged.
     */
    private static void ensurePosition(ArrayList<String> valueList, int xtIndex){

    	if (xtIndex >= valueList.size()) {
        	for (int i=valueList.size(); i<=xtIndex; i++) {
        		valueList.add(i, null);
        	}
        }
    }

    public static void addValue(ArrayList<String> valueList, int xtIndex, String value) {

        ensurePosition(valueList, xtIndex);
        // Overwrites any value already held at that index, so a repeated index keeps the last
        // value read.
        valueList.set(xtIndex, value);
    }

    /**
     * Matching is exact and case-sensitive; "DATE-TIME" maps to DATE_TIME and "YESNO" to YES_NO.
     */
    public static AttributeDefinition.Type getFundamentalType(String fundamentalTypeStr) {

        if (fundamentalTypeStr.equals("ENUMERATION")) {
            return AttributeDefinition.Type.ENUMERATION;

        } else if (fundamentalTypeStr.equals("MONETARY")) {
            return AttributeDefinition.Type.MONETARY;

        } else if (fundamentalTypeStr.equals("NUMBER")) {
            return AttributeDefinition.Type.NUMBER;

        } else if (fundamentalTypeStr.equals("DATE-TIME")) {
            return AttributeDefinition.Type.DATE_TIME;

        } else if (fundamentalTypeStr.equals("TEXT")) {
            return AttributeDefinition.Type.TEXT;

        } else if (fundamentalTypeStr.equals("BOOLEAN")) {
            return AttributeDefinition.Type.BOOLEAN;

        } else if (fundamentalTypeStr.equals("DECIMAL")) {
            return AttributeDefinition.Type.DECIMAL;

        } else if (fundamentalTypeStr.equals("YESNO")) {
            return AttributeDefinition.Type.YES_NO;

        } else if (fundamentalTypeStr.equals("STRING")) {
            return AttributeDefinition.Type.STRING;

        } else if (fundamentalTypeStr.equals("USERNAME")) {
            return AttributeDefinition.Type.USERNAME;

        } else {
            throw new AdapterException(AdapterException.Reason.UNKNOWN_ATTRIBUTE_TYPE_RECEIVED, fundamentalTypeStr);
        }
    }

    public static ErsStream writeChanges(TypeObject obj) {

        Enumeration at = (Enumeration) obj;
        ErsStream stream = new ErsStream();
        stream.openElement(Element.ATTRIBUTE_TYPE_SET);
        stream.openElement(Element.ATTRIBUTE_TYPE);

        // A new enumeration is written without a guid; an existing one carries its guid so its
        // server entry can be matched.
        if (!at.isNew()) {
          stream.writeAttribute(at.getGuid());
        }

        stream.writeAttribute(ErsConstants.Attribute.DISPLAY_NAME, "_Enumeration");

    	stream.openElement(Element.ATTRIBUTE_TYPE_CONSTRUCTOR);
        // New enumerations get a fixed description instead of their own.
        stream.writeAttribute(ErsConstants.Attribute.DESCRIPTION, at.isNew() ? "New Enumeration" : at.getDescription());
      	stream.openElement(Element.ENUMERATION);
	    stream.writeAttribute(Attribute.BASE_TYPE, "Text");
	    stream.writeAttribute(Attribute.MULTI_VALUE, at.isMultiValue());
	    stream.writeAttribute(Attribute.NEXT_INDEX, at.getNextIndex());

	    List<Integer> sortList = at.getSortList();

	    // Entries follow sortList order, and each sort order is written as its position, so orders
	    // are renumbered 0 to n-1.
	    for(int i=0; i<sortList.size(); i++){
	    	Integer index = sortList.get(i);
	    	String value = at.getValue(index);
	    	stream.openElement(Element.ENUM_ENTRY);
	    	stream.writeAttribute(Attribute.INDEX, index.toString());
	    	stream.writeAttribute(Attribute.VALUE, value);
	    	stream.writeAttribute(Attribute.SORT_ORDER, i);
	    	stream.closeElement();
	    }

	    // The four closes end, in turn, the enumeration, the constructor, the attribute type and
	    // the attribute-type set, the reverse of the order they were opened.
	    stream.closeElement();
	    stream.closeElement();
	    stream.closeElement();
        stream.closeElement();

        return stream;
    }
}
