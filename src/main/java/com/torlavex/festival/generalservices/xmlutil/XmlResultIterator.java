package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.jcip.annotations.NotThreadSafe;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.staxmate.SMInputFactory;
import org.codehaus.staxmate.in.SMEvent;
import org.codehaus.staxmate.in.SMFilterFactory;
import org.codehaus.staxmate.in.SMInputCursor;

/** Class for hiding usage of the StaxMate cursor used for iterating xml result */
@NotThreadSafe
public class XmlResultIterator {
	// hide implementation of the iterator
	private SMEvent currentNode = null;

	private SMInputCursor iterator;

	private String currentNodeName = null;

	/**
	 * A cursor not yet on an event is advanced once, so hasElement() and getElementName() reflect
	 * the first node right away.
	 */
	public XmlResultIterator(SMInputCursor iterator) {
		this.iterator = iterator;
		currentNode = iterator.getCurrEvent();
		if (currentNode == null) {
			getNext();
		}

		cacheName();
	}

	/**
	 * Shares the other iterator's cursor, so moving either one moves both.
	 */
	public XmlResultIterator(XmlResultIterator iterator) {
		this(iterator.iterator);
	}


	/** Return all the text contained in all childnodes as a string */
	public String getDescendentText() {
		try {
			return iterator.collectDescendantText(true);
		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
	}

	public boolean hasElement() {
		return currentNode != null;
	}

	/**
	 * After the last node currentNode becomes null and the cached name becomes empty.
	 */
	public void getNext() {
		try {
			currentNode = iterator.getNext();
			cacheName();
		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
	}

	public XMLStreamReader2 getStreamReader() {
		return iterator.getStreamReader();
	}

	/**
	 * A null element skips the check; the name is never null, so it compares without a null check.
	 */
	public void assertElement(ResultElement element) {
		if (element == null)
			return;

		if (!currentNodeName.equals(element.getXmlTag())) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT, element,
					getElementName());			
		}
	}

	/**
	 * The child iterator reads from the same stream, so this iterator should not move until the
	 * children are done.
	 */
	public XmlResultIterator getChildIterator() {
		try {
			return new XmlResultIterator(iterator
					.childElementCursor());
		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
	}
	
	/** Return a iterator to iterator mixed elements. Eg: 
	 * <element> 
	 *     My text1
	 * <subelement> text2 </subelement>
	 * My text3 
	 * </element>
	 * In this child iteator the children 'My text1', <subelement> text2 </subelement>
	 * 'My text3' can be iterated 
	 */ 
	public XmlResultIterator getChildMixedIterator() {
		try {
			return new XmlResultIterator(iterator
					.childMixedCursor());
		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
	}

	/**
	 * Must run after every cursor move, or getElementName() and assertElement() see a stale name.
	 */
	private void cacheName() {
		try {
			if (currentNode == SMEvent.START_ELEMENT) {
				currentNodeName = iterator.getLocalName();

			} else {
				// Even if we are not positioned at an element set the name to
				// empty
				// string. This way we do not need to check null on all names
				currentNodeName = "";
			}

		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
	}

	/** Return local name of current element */
	public String getElementName() {
		return currentNodeName;
	}

	/** Get the value of the attribute with specified XML tag */
	public String getAttribute(ResultAttribute attr) {
		// Looks up the attribute with no namespace; an absent attribute gives null.
		return iterator.getStreamReader().getAttributeValue("", attr.getXmlTag());
	}

	/** For a attribute containing an int return this one */
	public int getAttributeInt(ResultAttribute attr) {
		String attrValue = getAttribute(attr);
		// A missing attribute gives null here, and parseInt then throws NumberFormatException, as
		// it does for non-numeric text.
		return Integer.parseInt(attrValue);
	}

	/** For a attribute containing an int in hexadecimal form return this value */
	public int getAttributeIntFromHex(ResultAttribute attr) {
		String attrValue = getAttribute(attr);
		// Parsed as base 16 with no "0x" prefix allowed, e.g. "1F" gives 31.
		return Integer.parseInt(attrValue, 16);
	}

	public boolean hasAttribute(ResultAttribute attr) {
		return getAttribute(attr) != null;
	}

	/** The number of attributes attached to the current element possition */
	public int getAttributeCount () {
		try {
			return iterator.getAttrCount();
		} catch (XMLStreamException e) {
			throw new InternalException(e);
		}
	}
	
	/** Get the name of the attribute n with n=0..getAttributeCount() -1 */
	public String getAttributeName (int attrPos){
		try {
			return iterator.getAttrLocalName(attrPos);
		} catch (XMLStreamException e) {
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND, attrPos);
		}
	}
	
	/** Get the attribute value of the attribute number n with n=0..getAttributeCount() -1 */
	public String getAttributeValue(int attrPos){
		try {
			return iterator.getAttrValue(attrPos);
		} catch (XMLStreamException e) {
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND, attrPos);
		}
	}
	
	/** Get the prefix of the attribute with the position attrPos
	 * attrPos = 0..getAttributeCount() -1 
	 */
	public String getAttributePrefix(int attrPos){
		try {
			return iterator.getAttrPrefix(attrPos);
		} catch (XMLStreamException e) {
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND, attrPos);
		}
	}

	/** Return the text of the current event
	 * @return the contained text */  
	public String getInnerText() {
		try {
			return iterator.getText();
		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
	}

	/**
	 * Returns true if the current element has a non blank attribute. It will
	 * return false if the attribute does not exist.
	 * 
	 * @param attr
	 * @return true if the attribute exists and is non blank
	 */
	public boolean hasNonBlankAttribute(ResultAttribute attr) {
		String attribute = getAttribute(attr);
		return attribute != null && attribute.length() > 0;
	}

	public boolean isTextEvent() {
		return (this.iterator.getCurrEventCode() == SMEvent.TEXT.getEventCode());
	}

    public static final String VAL_TRUE = "true";
	/**
	 * Only the exact lowercase "true" counts as true; "TRUE" or "1" give false, and a missing
	 * attribute throws.
	 */
	public boolean getAttributeBool(ResultAttribute attr) {
		String boolStr = getAttribute(attr);
		if (boolStr != null)
			return boolStr.equals(VAL_TRUE);
		else
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND,
					attr);
	}

	/** Create a XmlResultIterator using the passed stream as XML input. */   
	public static XmlResultIterator create(InputStream stream) {
		SMInputCursor iterator;
		try {
			// A new factory per call, so the external-entity setting below stays local to this
			// parser.
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Do not resolve external entities from the input
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader parser = factory.createXMLStreamReader(stream);
			// The element-only filter means text nodes are skipped by iterators made from this
			// cursor.
			iterator = SMInputFactory.hierarchicCursor(parser, SMFilterFactory
					.getElementOnlyFilter());

		} catch (Exception ex) {
			throw new InternalException(ex);
		}
		return new XmlResultIterator(iterator);
	}

}
