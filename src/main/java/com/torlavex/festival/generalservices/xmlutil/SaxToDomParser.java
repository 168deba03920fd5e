package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM of the element a stream reader is on, reading the stream to that element's end, and collects on
 * the way the values of chosen attributes of chosen elements.
 */
public class SaxToDomParser {

    private final Map<String, String> elementAttributesToReturn;
    /**
     * Kept across buildDocument calls, so values from several documents add up in one list per
     * tag.
     */
    private final Map<String, List<String>> attributeValues = new HashMap<String, List<String>>();

    /**
     * @param elementAttributesToReturn for each element tag, the name of the attribute whose values to collect
     */
    public SaxToDomParser(Map<String, String> elementAttributesToReturn) {
        this.elementAttributesToReturn = elementAttributesToReturn;
    }

    /**
     * @param in a reader on a start element
     * @return a document whose root is that element
     */
    public Document buildDocument(XMLStreamReader in) throws XMLStreamException {
        Document document;
        try {
            document = PlatformXmlFactories.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, e);
        }
        Node current = document;
        // Counts open elements, and the loop ends when the element the reader started on is
        // closed.
        int depth = 0;
        do {
            switch (in.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                Element element = document.createElementNS(namespace(in.getNamespaceURI()), qualified(in.getPrefix(), in.getLocalName()));
                for (int i = 0; i < in.getAttributeCount(); i++) {
                    element.setAttributeNS(namespace(in.getAttributeNamespace(i)),
                            qualified(in.getAttributePrefix(i), in.getAttributeLocalName(i)), in.getAttributeValue(i));
                }
                // Values are collected as each start is met, so they come in document order.
                collect(in);
                current.appendChild(element);
                current = element;
                depth++;
                break;
            case XMLStreamConstants.END_ELEMENT:
                current = current.getParentNode();
                depth--;
                break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
            case XMLStreamConstants.SPACE:
                current.appendChild(document.createTextNode(in.getText()));
                break;
            default:
                break;
            }
            // No next() after the final end, so the reader is left on the element's end event for
            // the caller to go on from.
            if (depth > 0) {
                in.next();
            }
        } while (depth > 0);
        return document;
    }

    /**
     * Elements and attributes keep their namespaces, so that they are found by namespace and local name.
     */
    private static String namespace(String uri) {
        return uri == null || uri.isEmpty() ? null : uri;
    }

    private static String qualified(String prefix, String localName) {
        // Prefix "x" with local name "a" gives "x:a", and a null or empty prefix gives just "a".
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    private void collect(XMLStreamReader in) {
        String attribute = elementAttributesToReturn.get(in.getLocalName());
        // A null namespace means the attribute is matched by local name in any namespace.
        String value = attribute == null ? null : in.getAttributeValue(null, attribute);
        if (value != null) {
            List<String> values = attributeValues.get(in.getLocalName());
            if (values == null) {
                values = new ArrayList<String>();
                attributeValues.put(in.getLocalName(), values);
            }
            values.add(value);
        }
    }

    /**
     * @return the values collected for the element tag, or null if none were found
     */
    public List<String> getElementAttributeValues(String elementTag) {
        // The returned list is the one that later calls keep adding to.
        return attributeValues.get(elementTag);
    }
}
