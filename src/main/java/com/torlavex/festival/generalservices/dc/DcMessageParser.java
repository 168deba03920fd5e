/*
 * Parses a dc message XML string into a list of BaseDataChange objects built by pluggable
 * DcFactory instances. parse walks the children of the root dcmessage, and parseDcSet, parseDc and
 * parseInvalidation each descend one level, passing containerUri, uri and ersSequence down so
 * inner elements inherit them unless they carry their own. Each invalidation goes to the first
 * factory that accepts it. The factory list is copied at construction and not changed afterwards,
 * and any exception during parsing is logged and gives an empty list rather than a partial one.
 */
package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.ResultAttribute;
import com.torlavex.festival.generalservices.xmlutil.ResultElement;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.staxmate.SMInputFactory;
import org.codehaus.staxmate.in.SMFilterFactory;
import org.codehaus.staxmate.in.SMInputCursor;

/**
 * The Parser takes an xml string, parses it and generates and returns a
 * list of DataChanges objects.
 */
public class DcMessageParser {
    /**
     * Maps the element kinds the parser checks to their XML tag names; matching against element
     * names is by exact tag string.
     */
    public enum Element implements ResultElement {
        DCMESSAGE("dcmessage"),
        DC("dc"),
        INVALIDATION("invalidation"),
        DCSET("dcset");

        private String xmlTag;

        Element(String xmlTag) {
            this.xmlTag = xmlTag;
        }

        @Override
        public String getXmlTag() {
            return xmlTag;
        }
    }

    /**
     * Attribute names read while walking the message; the same name can appear at several nesting
     * levels.
     */
    public enum Attribute implements ResultAttribute {
        URI("uri"),
        NAME("name"),
        ERSSEQUENCE("ersSequence");

        private String xmlTag;

        Attribute(String xmlTag) {
            this.xmlTag = xmlTag;
        }

        @Override
        public String getXmlTag() {
            return xmlTag;
        }
    }

    private final List<DcFactory> dcFactories;


    public DcMessageParser(List<DcFactory> dcFactories) {
        // Copies the list so later changes to the caller's list do not alter factory order or
        // membership; a null list fails here with a NullPointerException.
        this.dcFactories = new ArrayList<>(dcFactories);
    }


    /**
     * This method takes an xml string, parse it and generate a list of DataChanges objects.
     *
     * @param message the dc message
     * @return a list of "Data Change" objects
     */
    public List<BaseDataChange> parse(String message) {
        try {
            StringReader stream = new StringReader(message);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // No DTDs or external entities in dc messages
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader parser = factory.createXMLStreamReader(stream);

            // The element-only filter makes the cursor skip text and comments, so every position
            // the iterators report is an element.
            final SMInputCursor iterator = SMInputFactory.hierarchicCursor(parser, SMFilterFactory.getElementOnlyFilter());
            final XmlResultIterator result = new XmlResultIterator(iterator);

            result.assertElement(Element.DCMESSAGE);
            XmlResultIterator dcsets = result.getChildIterator();
            List<BaseDataChange> changes = new ArrayList<>();
            // Each child of dcmessage is processed and then the iterator is advanced; children
            // that are not dcset fall through to parseDc.
            while (dcsets.hasElement()) {
                parseDcSet(changes, dcsets);
                dcsets.getNext();
            }
            return changes;
        } catch (Exception e) {
            // Any failure, including a malformed string, discards the changes already collected
            // and ends with the empty list below.
            LogSystem.error(DcMessageParser.class, "Error encountered parsing dc message: {0} error: {1}", message, e);
        }
        return new ArrayList<>(0);
    }

    private void parseDcSet(List<BaseDataChange> changes, XmlResultIterator dcset) {

        String containerUri = null;
        String ersSequence = null;

        // Only a dcset supplies containerUri; for a dc or bare invalidation at top level,
        // containerUri and the starting ersSequence both stay null.
        if (dcset.getElementName().equals(Element.DCSET.getXmlTag())) {
            containerUri = dcset.getAttribute(Attribute.URI);
            ersSequence = dcset.getAttribute(Attribute.ERSSEQUENCE);
            XmlResultIterator dcsetchildren = dcset.getChildIterator();
            while (dcsetchildren.hasElement()) {
                parseDc(changes, dcsetchildren, containerUri, ersSequence);
                dcsetchildren.getNext();
            }
        } else {
            parseDc(changes, dcset, containerUri, ersSequence);
        }
    }

    private void parseDc(List<BaseDataChange> changes, XmlResultIterator dc, String containerUri, String ersSequence) {
        String uri = null;

        if (dc.getElementName().equals(Element.DC.getXmlTag())) {
            // With dcset ersSequence="5", a dc without the attribute keeps "5", and an
            // invalidation inside it with ersSequence="7" ends up with "7".
            ersSequence = overrideAttribute(dc.getAttribute(Attribute.ERSSEQUENCE), ersSequence);
            uri = dc.getAttribute(Attribute.URI);
            XmlResultIterator dcchildren = dc.getChildIterator();
            while (dcchildren.hasElement()) {
                parseInvalidation(changes, dcchildren, containerUri, uri, ersSequence);
                dcchildren.getNext();
            }
        } else {
            // A bare invalidation gets no uri, but keeps the container uri and sequence of a
            // surrounding dcset.
            parseInvalidation(changes, dc, containerUri, null, ersSequence);
        }

    }

    private void parseInvalidation(List<BaseDataChange> changes, XmlResultIterator invalidate, String containerUri, String uri, String ersSequence) {
        String elementName = invalidate.getElementName();
        // An unexpected element name is logged and skipped without throwing, so the rest of the
        // message is still processed.
        if (Element.INVALIDATION.getXmlTag().equals(elementName)) {
            BaseDataChange newDataChange;
            DcFactory chosenFactory = null;
            String name = invalidate.getAttribute(Attribute.NAME);
            ersSequence = overrideAttribute(invalidate.getAttribute(Attribute.ERSSEQUENCE), ersSequence);
            uri = overrideAttribute(invalidate.getAttribute(Attribute.URI), uri);

            // Factories are tried in list order and the first whose canCreateDataChange returns
            // true wins, so earlier factories take priority when several match.
            for (DcFactory factory : dcFactories) {
                if (factory.canCreateDataChange(containerUri, uri, name)) {
                    chosenFactory = factory;
                    break;
                }
            }

            if (chosenFactory == null) {
                LogSystem.error(DcMessageParser.class, "Unable to find factory for given data change - ignored. Details containerUri: {0} uri: {1} name: {2}"
                        , containerUri, uri, name);
                return;
            }

            newDataChange = chosenFactory.createDataChange(containerUri, ersSequence, uri, name);

            // A factory may return null to drop an invalidation; only non-null changes are added.
            if (newDataChange != null) {
                changes.add(newDataChange);
            }
        } else {
            LogSystem.error(DcMessageParser.class, "Invalid Xml found in dcmessage: {0}", elementName);
        }
    }

    /**
     * Returns the inner value when present, otherwise the inherited one; an empty string counts as
     * present, since only null is tested.
     */
    private static String overrideAttribute(String newAttributeValue, String oldAttributeValue) {
        if (newAttributeValue != null) {
            return newAttributeValue;
        }
        return oldAttributeValue;
    }

}
