package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collection;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/** These Utils are here because they need access to the enumeration classes
 *  This offers access to the Utility functions to implementations that do
 *  not have access to the enumerations
 */
@ThreadSafe
@Immutable
abstract class ErsXmlUtils {

    /**
     * this is called from the serializabe data object to fetch the
     * attributes
     * @param iterator
     * @return a Collection of Attributes
     */
    public static Collection<ErsAttribute> getAttributes(XmlResultIterator iterator) {

        ArrayList<ErsAttribute> list = new ArrayList<ErsAttribute>();

        // Attributes are read straight from the stream reader, so the iterator must still be
        // positioned on the start element.
        for (int i = 0; i < iterator.getStreamReader().getAttributeCount(); i++) {
            String attrName = iterator.getStreamReader().getAttributeLocalName(i);

            // An attribute with a null local name is logged and skipped, so the result may hold
            // fewer entries than the attribute count.
            if (attrName == null) {
                LogSystem.warn(ErsXmlUtils.class, "Encountered attribute with null local name");
            } else {
                // Every named attribute is added with whatever Attribute the name maps to,
                // including names that are not known constants.
                ErsConstants.Attribute attr = ErsConstants.Attribute.getAttribute(attrName);
                String value = iterator.getStreamReader().getAttributeValue(i);
                list.add(new ErsAttribute(attr, value));
            }
        }
        return list;
    }

    public static ErsGuid getMandatoryAttributeGuid(XmlResultIterator iterator) {
        return getMandatoryAttributeGuid(iterator, ErsConstants.Attribute.GUID);
    }

    public static ErsGuid getMandatoryAttributeGuid(XmlResultIterator iterator, ErsConstants.Attribute attr) {
        String guidStr = iterator.getAttribute(attr);
        if (guidStr == null) {
            // A missing attribute is reported with its XML tag; an empty string is not null and
            // still reaches the ErsGuid constructor.
            throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND,
                    new Object[]{attr.getXmlTag()});
        }
        return new ErsGuid(guidStr);
    }

    /**
     * gets the optional guid attribute
     * @param iterator
     * @return  return null if not found
     */
    public static ErsGuid getOptionalAttributeGuid(XmlResultIterator iterator) {
        return getOptionalAttributeGuid(iterator,ErsConstants.Attribute.GUID);
    }

    /**
     * gets the optional guid attribute
     * @param iterator
     * @param attr
     * @return null if not present
     */
    public static ErsGuid getOptionalAttributeGuid(XmlResultIterator iterator, ErsConstants.Attribute attr) {
        String guidStr = iterator.getAttribute(attr);
        // Unlike the mandatory variant, absence returns null, so callers must check for null.
        if (null == guidStr) return null;
        return new ErsGuid(guidStr);
    }

    /**
     * this iterates over the results constructing a List of Guids
     * @return a list of Guids
     */
    public static GuidList getGuidList(XmlResultIterator iterator) {

        XmlResultIterator ri = iterator.getChildIterator();
        GuidList list = new GuidList();

        while (ri.hasElement()) {
            // A child that lacks a guid or cannot be parsed is logged and skipped; the other guids
            // are still collected.
            try {
                list.add(getMandatoryAttributeGuid(ri));
            }
            catch (Exception e){
                LogSystem.error(ErsXmlUtils.class, "Failure adding Guid {0}" , e);
            }
            // Advancing sits outside the try so that a failing child cannot stall the loop.
            ri.getNext();
        }
        return list;
    }

    public static LockInfo.LockType getAttributeLockType(XmlResultIterator iterator, String attrName) {
        String type = iterator.getStreamReader().getAttributeValue("", attrName);

        // Only the exact, case-sensitive value "Node" maps to NODE; a missing attribute or any
        // other value gives NONE.
        if("Node".equals(type))
            return LockInfo.LockType.NODE;

        return LockInfo.LockType.NONE;
    }
}
