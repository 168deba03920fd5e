/*
 * Holds a DRML fragment as plain text and turns it into XML only on demand. The text is wrapped in
 * an internal wrapper element and then parsed, so loose text and several sibling elements still
 * form one well-formed document. getXmlStream reads that parsed document as a stream. toString
 * serialises it back to text, strips the wrapper tags again and caches the result in
 * toStringFormat. When parsing fails, the text is cleaned once and parsed again; other failures
 * are rethrown as InternalException.
 */
package com.torlavex.festival.generalservices.drml.value.impl;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;
import com.torlavex.festival.globalisation.GlobalisationKey;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DrmlValueImpl implements DrmlValue, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared instance with empty text: the wrapper parses with no children, so its toString
     * returns "".
     */
    public static final DrmlValue EMPTY_DRML = new DrmlValueImpl("");

    private String drmlText;
    /**
     * Cache for toString: null means not yet computed, and it is filled on the first call.
     */
    private String toStringFormat;

    public DrmlValueImpl(final String drmlText) {
        assert assert_isXmlFriendly() : "The provided text is not encoded correctly for DOM creation";
        this.drmlText = drmlText;
        toStringFormat = null;
    }

    /**
     * Uses a new DocumentBuilder on every call, so no parser state is shared between instances or
     * calls; the parameter hides the field of the same name.
     */
    private Document buildDocument(final String drmlText) throws XMLStreamException {
        final DocumentBuilder documentBuilder;
        try {
            documentBuilder = PlatformXmlFactories.newDocumentBuilderFactory().newDocumentBuilder();
        } catch (final ParserConfigurationException e) {
            // A parser that cannot be configured is treated as a broken internal rule, not as bad
            // input.
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, e);
        }

        final StringBuilder builder = new StringBuilder();
        // Wrapping is what lets fragments parse: with wrapper name W, the text "a<b/>c" becomes
        // "<W>a<b/>c</W>", which has the single root element that XML requires.
        builder.append("<").append(DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()).append(">");
        builder.append(drmlText);
        builder.append("</").append(DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()).append(">");
        String xml = builder.toString();
        try {
          // The string has no XML declaration, so the parser reads the bytes as UTF-8, which
          // matches the encoding used here.
          return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (SAXParseException e) {
          // retry once with characters that are not legal in XML stripped out
          xml = XmlUtils.removeInvalidXmlCharacters(xml);
          // If the cleaned text still fails, the failure of any kind becomes InternalException
          // with the UNEXPECTED_EXCEPTION reason.
          try {
            return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
          } catch (Exception ee) {
            throw new InternalException(ee);
          }
        } catch (SAXException e) {
          throw new InternalException(e);
        } catch (IOException e) {
          throw new InternalException(e);
        }
    }

    public XMLStreamReader getXmlStream() {
        final XMLInputFactory xmlInputFactory = PlatformXmlFactories.newXmlInputFactory();
        try {
            Document drmlDom = buildDocument(drmlText);
            // The reader starts at the wrapper element, so its events include the wrapper as the
            // outermost element around the fragment's content.
            return xmlInputFactory.createXMLStreamReader(new DOMSource(drmlDom.getDocumentElement()));
        } catch (XMLStreamException e) {
            throw new InternalException(e);
        }
    }

    public DrmlValue deepCopy() {
        // The copy shares only the text; its toString cache starts empty and is rebuilt on first
        // use.
        return new DrmlValueImpl(drmlText);
    }

    public boolean isConcreteValueBlank() {
        // True only when the text is empty or whitespace; any markup, even "<b/>", counts as
        // non-blank.
        return "".equals(drmlText.trim());
    }

    @Override
    public String toString() {
        if (null == toStringFormat) {
            try {
            	Document drmlDom = buildDocument(drmlText);
	            // With no children (empty text), toStringFormat stays "" and no serialisation is
	            // done.
	            int children = drmlDom.getDocumentElement().getChildNodes().getLength();
	            toStringFormat = "";
	            TransformerFactory transformerFactory = PlatformXmlFactories.newTransformerFactory();
	            Transformer transformer = PlatformXmlFactories.newTransformer(transformerFactory);
	            if (children > 0) {
	              CharArrayWriter stringWriter = new CharArrayWriter();
	              // Leaving out the declaration makes the output start at the wrapper tag, so only
	              // wrapper tags remain to strip.
	              transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	              transformer.setOutputProperty(OutputKeys.INDENT, "no");
	              transformer.transform(new DOMSource(drmlDom.getDocumentElement()), new StreamResult(stringWriter));
	              // Example: "<W>a<b/>c</W>" loses both "<W>" and "</W>" to the pattern below,
	              // leaving "a<b/>c".
	              String strValue = stringWriter.toString();
	              // strip the internal wrapper element back off the serialised text
	              toStringFormat = strValue.replaceAll("</*" + DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString() + ">", "");
	            }
	          return toStringFormat;
            }
            catch (Exception pe) {
            	// Any parse or transform failure is reported as CODE_INVARIANT_VIOLATION, with the
            	// original exception as cause.
            	throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, pe);
            }
        } else {
            return toStringFormat;
        }
    }

    public enum StaticContent implements GlobalisationKey {
        READ_LOCKED_DATA, READ_LOCKED_HEADING, READ_LOCKED_TEXT
    }

    // purely for building assertions that this DRML is safe for DOM creation
    private boolean assert_isXmlFriendly() {
        // Any exception from parsing becomes false instead of being propagated, so it can be used
        // as an assert condition.
        try {
            buildDocument(drmlText);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
