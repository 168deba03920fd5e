/*
 * Static helpers read values from the current element of an XmlResultIterator, reaching into its
 * underlying stream reader when attribute-level access is needed. A single guid lookup turns a
 * missing attribute into an InternalException. getGuidList instead logs each failing child and
 * skips it, so its list can be shorter than the number of children.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collection;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
public abstract class DrxXmlUtils {

	/**
	 * Use this to check for existence or obtain attribute value
	 * @return the attributes of the current element
	 */
	public static Collection<DrxAttribute> getAttributes(XmlResultIterator streamIter) {
		// Adds one entry per attribute whose local name is not null; attributes with a null name
		// are logged and left out.
		ArrayList<DrxAttribute> list = new ArrayList<DrxAttribute>();
		for (int i = 0; i < streamIter.getStreamReader().getAttributeCount(); i++) {
			String attrName = streamIter.getStreamReader().getAttributeLocalName(i);
			if ( attrName == null ) {
				LogSystem.warn(DrxXmlUtils.class, "Encountered attribute with null local name.");
			} else {
				DrxConstants.Attribute attr = DrxConstants.Attribute.getAttribute(attrName);
				String value = streamIter.getStreamReader().getAttributeValue(i);				
				list.add(new DrxAttribute(attr, value));
			} 
		}
		return list;
	}
	
    /**
     * Get the attribute value from an XML result iterator.
     * @param iterator
     * @return the Guid created from the attribute value in the XML stream
     */
    static public XtGuid getAttributeGuid(XmlResultIterator iterator) {
        // A present but malformed value still fails in the XtGuid constructor, which needs 32
        // characters starting with "AA".
        String guidStr = iterator.getAttribute(DrxConstants.Attribute.GUID);
        if (guidStr == null) {
        	throw new InternalException(InternalException.Reason.INVALID_GUID,"null");
        }
        return new XtGuid(guidStr);
    }

    static public XtGuid getAttributeGuid(XmlResultIterator iterator, DrxConstants.Attribute attr) {
        String guidStr = iterator.getAttribute(attr);
        if (guidStr == null) {
        	throw new InternalException(InternalException.Reason.INVALID_GUID,"null");
        }
        return new XtGuid(guidStr);
    }
    
    /**
     * Reads the children of the given element. For example, a DataSet with three Object children
     * where the second has no guid yields two guids and one logged error.
     */
    static public GuidList getGuidList(XmlResultIterator resultSetIterator) {
    	XmlResultIterator ri = resultSetIterator.getChildIterator();
    	GuidList list = new GuidList();
    	while( ri.hasElement() ) {
    		try { list.add(getAttributeGuid(ri)); }
    		catch(Exception e) { LogSystem.error(DrxXmlUtils.class, "Failure adding Guid Exception {0}", new Object[]{e}); }
    		ri.getNext();
    	}
    	
    	return list;
    }
    
    static public LockInfo.LockType getAttributeLockType(XmlResultIterator result, String attrName)    {
        final LockInfo.LockType lockType;
        // The empty namespace URI selects an attribute with no namespace. Only the exact value
        // "Node" gives NODE; an absent attribute or any other value gives NONE.
        String type = result.getStreamReader().getAttributeValue("", attrName);
         if ( "Node".equals(type))
        {
            lockType = LockInfo.LockType.NODE;
        }
        else
        {
            lockType = LockInfo.LockType.NONE;
        }
        return lockType;
    }
}
