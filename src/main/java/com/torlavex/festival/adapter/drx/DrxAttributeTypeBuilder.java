package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Code to extract AttributeType objects from DrxXmlResultItorators
 */
@ThreadSafe
@Immutable
class DrxAttributeTypeBuilder implements DrxConstants {

    private static final Integer NULL_INDEX = -1;

    public DrxAttributeTypeBuilder() {
    }

    /**
     * Perform an update on a collection of AttributeTypes from an XmlResultIterator
     *
     * @param resultIterator Xml iterator
     * @param typeSystemManager Type system component
     */
    public static void updateObjects(XmlResultIterator resultIterator, TypeSystemAccesser typeSystemManager) {
        while (resultIterator.hasElement()) {
            Guid guid = DrxXmlUtils.getAttributeGuid(resultIterator);
            AttributeType at = typeSystemManager.aquireAttributeType(guid);
            updateObject(resultIterator, at, typeSystemManager);

            resultIterator.getNext();
        }
    }

    /**
     * Perform an update on a single AttributeType from a DrxXmlResultItorator
     * @param resultIterator Xml iterator
     * @param typeObject Object to update
     */
    public static void updateObject(XmlResultIterator resultIterator, TypeObject typeObject, TypeSystemAccesser typeSystemManager) {
        Enumeration at = (Enumeration) typeObject;
        at.setGuid(DrxXmlUtils.getAttributeGuid(resultIterator));
        at.resetLocalData();
        at.setDisplayName(resultIterator.getAttribute(Attribute.DISPLAY_NAME));
        at.setAlmType(resultIterator.getAttribute(Attribute.ALM_TYPE));
        at.setFundamentalType(getFundamentalType(resultIterator.getAttribute(Attribute.FUNDAMENTAL_TYPE)));

        XmlResultIterator childIterator = resultIterator.getChildIterator();
        while (childIterator.hasElement()) {
            Element childElem = Element.getElement(childIterator.getElementName());
            switch (childElem) {
                case ATTRIBUTE_TYPE_CONSTRUCTOR:
                    updateEnumeration(childIterator, at);
                    break;
            }
            childIterator.getNext();
        }
    }

    private static void updateEnumeration(XmlResultIterator resultIterator, Enumeration at) {
        at.setDescription(resultIterator.getAttribute(Attribute.DESCRIPTION));
        resultIterator = resultIterator.getChildIterator();
        Element elem = Element.getElement(resultIterator.getElementName());
        if (elem == Element.ENUMERATION) {
            at.setBaseType(resultIterator.getAttribute(Attribute.BASE_TYPE));
            at.setMultiValue(resultIterator.getAttributeBool(Attribute.MULTI_VALUE));
            int nextIndex = -1;
            if (resultIterator.hasAttribute(Attribute.NEXT_INDEX)) {
                nextIndex = resultIterator.getAttributeInt(Attribute.NEXT_INDEX);
            }
            XmlResultIterator enumItems = resultIterator.getChildIterator();
            ArrayList<String> valueList = new ArrayList<String>();
            ArrayList<Integer> sortList = new ArrayList<Integer>();
            while (enumItems.hasElement()) {
                String value = enumItems.getAttribute(Attribute.VALUE);
                int xtIndex = enumItems.getAttributeInt(Attribute.INDEX);
                int sortOrder = enumItems.getAttributeInt(Attribute.SORT_ORDER);
                addSortOrder(sortList, sortOrder, xtIndex);
                addValue(valueList, xtIndex, value);
                enumItems.getNext();
            }
            collapseSortOrder(sortList);
            if (nextIndex > 0) {
                // We must make sure that we have a value lined up with the next index 
                // in case it had been deleted
                ensurePosition(valueList, nextIndex - 1);
            }
            at.setEnumerationValues(valueList, sortList);
        }
    }

    /**
     * Add an Enumeration sort order value to the list
     *
     * @param sortList Sort list to add to
     * @param order Sort order index
     * @param xtIndex Keyint value of order
     */
    public static void addSortOrder(ArrayList<Integer> sortList, int order, int xtIndex) {
        if (order >= sortList.size()) {
            for (int i = sortList.size(); i <= order; i++) {
                sortList.add(i, NULL_INDEX);
            }
        }
        sortList.set(order, xtIndex);
    }

    /**
     * Insure that the ArrayList is long enough to set an index at a given location 
     * @param valueList ArrayList to check
     * @param xtIndex Index that is going to be set in list
     */
    private static void ensurePosition(ArrayList<String> valueList, int xtIndex) {
        if (xtIndex >= valueList.size()) {
            for (int i = valueList.size(); i <= xtIndex; i++) {
                valueList.add(i, null);
            }
        }
    }

    /**
     * Add a value to the value list 
     *
     * @param valueList Collection to add to
     * @param xtIndex Keyint of value
     * @param value Value from cache
     */
    public static void addValue(ArrayList<String> valueList, int xtIndex, String value) {
        ensurePosition(valueList, xtIndex);
        valueList.set(xtIndex, value);
    }

    // Removes the unfilled slots from the sort list, keeping the order of the rest
    private static void collapseSortOrder(ArrayList<Integer> sortList) {
        int skip = 0;
        for (int i = 0; i < sortList.size(); i++) {
            Integer index = sortList.get(i);
            if (NULL_INDEX.intValue() == index.intValue()) {
                skip++;
            } else {
                if (skip > 0) {
                    sortList.set(i - skip, index);
                }
            }
        }
        if (skip > 0) {
            for (int i = 0; i < skip; i++) {
                sortList.remove(sortList.size() - 1);
            }
        }
    }

    /**
     * Get fundamentalType from string
     *
     * @param fundamentalTypeStr Type String
     * @return Typesafe fundamentalType
     */
    public static AttributeDefinition.Type getFundamentalType(String fundamentalTypeStr) {
        if (fundamentalTypeStr.equals("ENUMERATION")) {
            return AttributeDefinition.Type.ENUMERATION;
        }
        if (fundamentalTypeStr.equals("MONETARY")) {
            return AttributeDefinition.Type.MONETARY;
        }
        if (fundamentalTypeStr.equals("NUMBER")) {
            return AttributeDefinition.Type.NUMBER;
        }
        if (fundamentalTypeStr.equals("DATE-TIME")) {
            return AttributeDefinition.Type.DATE_TIME;
        }
        if (fundamentalTypeStr.equals("TEXT")) {
            return AttributeDefinition.Type.TEXT;
        }
        if (fundamentalTypeStr.equals("BOOLEAN")) {
            return AttributeDefinition.Type.BOOLEAN;
        }
        if (fundamentalTypeStr.equals("DECIMAL")) {
            return AttributeDefinition.Type.DECIMAL;
        }
        if (fundamentalTypeStr.equals("YESNO")) {
            return AttributeDefinition.Type.YES_NO;
        }
        throw new AdapterException(AdapterException.Reason.UNKNOWN_ATTRIBUTE_TYPE_RECEIVED,
                new Object[]{fundamentalTypeStr});
    }

    public static DrxStream writeChanges(TypeObject obj) {
        Enumeration at = (Enumeration) obj;
        DrxStream stream = new DrxStream();
        stream.openElement(Element.ATTRIBUTE_TYPE_SET);
        stream.openElement(Element.ATTRIBUTE_TYPE);
        if (!at.isNew()) {
            stream.writeAttribute(at.getGuid());
        }
        stream.writeAttribute(Attribute.DISPLAY_NAME, "_Enumeration");
        stream.openElement(Element.ATTRIBUTE_TYPE_CONSTRUCTOR);
        stream.writeAttribute(Attribute.DESCRIPTION, at.isNew() ? "New Enumeration" : at.getDescription());
        stream.openElement(Element.ENUMERATION);
        stream.writeAttribute(Attribute.BASE_TYPE, "Text");
        stream.writeAttribute(Attribute.MULTI_VALUE, at.isMultiValue());
        stream.writeAttribute(Attribute.NEXT_INDEX, at.getNextIndex());
        // Add all the enumeration elements
        List<Integer> sortList = at.getSortList();
        for (int i = 0; i < sortList.size(); i++) {
            Integer index = sortList.get(i);
            String value = at.getValue(index);
            stream.openElement(Element.ENUM_ENTRY);
            stream.writeAttribute(Attribute.INDEX, index.toString());
            stream.writeAttribute(Attribute.VALUE, value);
            stream.writeAttribute(Attribute.SORT_ORDER, i);
            stream.closeElement();
        }
        stream.closeElement();
        stream.closeElement();
        stream.closeElement();
        stream.closeElement();
        return stream;
    }
}
