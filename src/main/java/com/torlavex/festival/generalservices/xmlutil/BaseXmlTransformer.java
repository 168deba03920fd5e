package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Rewrites one XML vocabulary into another, element by element, through a translation map:
 * <ul>
 * <li>an element translated to a tag is written with that tag (as an empty element if the translation says so);</li>
 * <li>an element translated to no tag, or not in the map, is dropped while its content is still transformed;</li>
 * <li>an element with a processor is handed to it, and the processor reads past its end.</li>
 * </ul>
 * The input may hold several top-level nodes; the output is wrapped in the output wrapper tag if one is set.
 * "&amp;nbsp;" in the input is read as a space. With XHTML character handling, line breaks in the text become br
 * elements, so that a browser shows them.
 */
public abstract class BaseXmlTransformer {

    /**
     * An element tag; toString() gives the tag name.
     */
    public interface ElementTag {
    }

    /**
     * Writes the output for one input element, leaving the reader on that element's end.
     */
    public interface ElementProcessor {
        void transformElement(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException;
    }

    public static class ElementTranslation {
        private final ElementTag from;
        private final ElementTag to;
        private final boolean empty;
        private final ElementProcessor processor;

        public ElementTranslation(ElementTag from, ElementTag to) {
            this(from, to, false);
        }

        /**
         * @param empty true if the output element is written empty, whatever the input element holds
         */
        public ElementTranslation(ElementTag from, ElementTag to, boolean empty) {
            this.from = from;
            this.to = to;
            this.empty = empty;
            this.processor = null;
        }

        public ElementTranslation(ElementTag from, ElementProcessor processor) {
            this.from = from;
            this.to = null;
            this.empty = false;
            this.processor = processor;
        }
    }

    public static class ElementTranslationMap {
        /**
         * Keyed by the source tag name, so a later translation for the same tag replaces an
         * earlier one.
         */
        private final Map<String, ElementTranslation> translations = new HashMap<String, ElementTranslation>();

        public ElementTranslationMap(ElementTranslation[] translations) {
            for (ElementTranslation translation : translations) {
                this.translations.put(translation.from.toString(), translation);
            }
        }
    }

    private static final String INPUT_WRAPPER = "basexmltransformerinput";

    /**
     * With the default empty map every element is dropped and only the text is written.
     */
    private ElementTranslationMap translationMap = new ElementTranslationMap(new ElementTranslation[0]);
    private ElementTag outputWrapperTag;
    private boolean xhtmlCharacterHandling;

    protected BaseXmlTransformer() {
    }

    protected BaseXmlTransformer(ElementTranslationMap translationMap) {
        this.translationMap = translationMap;
    }

    protected void setTranslationMap(ElementTranslationMap translationMap) {
        this.translationMap = translationMap;
    }

    protected void setOutputWrapperTag(ElementTag outputWrapperTag) {
        this.outputWrapperTag = outputWrapperTag;
    }

    protected void setXHTMLCharacterHandling() {
        this.xhtmlCharacterHandling = true;
    }

    /**
     * @param input XML text, which may hold several top-level nodes
     * @return the transformed XML text
     */
    protected String transformInternal(String input) {
        // The wrapper makes input with several top-level nodes one well-formed document. It goes
        // through the map like any element, so it is dropped unless the map names it. &nbsp; is
        // replaced before parsing because with DTDs off the entity is undeclared and parsing would
        // fail.
        String wrapped = "<" + INPUT_WRAPPER + ">" + input.replace("&nbsp;", " ") + "</" + INPUT_WRAPPER + ">";
        StringWriter output = new StringWriter();
        try {
            XMLInputFactory inputFactory = PlatformXmlFactories.newXmlInputFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader in = inputFactory.createXMLStreamReader(new StringReader(wrapped));
            XMLStreamWriter out = PlatformXmlFactories.newXmlOutputFactory().createXMLStreamWriter(output);
            if (outputWrapperTag != null) {
                out.writeStartElement(outputWrapperTag.toString());
            }
            transform(in, out);
            if (outputWrapperTag != null) {
                out.writeEndElement();
            }
            out.close();
            in.close();
        } catch (XMLStreamException e) {
            throw new InternalException(e);
        }
        return output.toString();
    }

    private void transform(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
        // for each open input element, whether an output element was opened for it
        Deque<Boolean> opened = new ArrayDeque<Boolean>();
        // Carries the last character across text events, so a CR ending one event and an LF
        // starting the next still give one br.
        char previous = '\0';
        while (in.hasNext()) {
            switch (in.next()) {
            case XMLStreamConstants.START_ELEMENT:
                // Matched by local name only, so a prefix on the input tag makes no difference.
                ElementTranslation translation = translationMap.translations.get(in.getLocalName());
                // Nothing is pushed here, so the processor must consume the element's end event or
                // a later pop would match the wrong element.
                if (translation != null && translation.processor != null) {
                    translation.processor.transformElement(in, out);
                } else if (translation == null || translation.to == null) {
                    opened.push(Boolean.FALSE);
                } else if (translation.empty) {
                    // The input element's content is still transformed and written after this
                    // empty element. FALSE makes its end write nothing.
                    out.writeEmptyElement(translation.to.toString());
                    opened.push(Boolean.FALSE);
                } else {
                    out.writeStartElement(translation.to.toString());
                    opened.push(Boolean.TRUE);
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                // Every start element not given to a processor pushed exactly one entry, so this
                // pop belongs to the element now closing.
                if (opened.pop()) {
                    out.writeEndElement();
                }
                break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
            case XMLStreamConstants.CDATA:
                // Text inside dropped elements is still written.
                previous = writeText(in.getText(), out, previous);
                break;
            default:
                break;
            }
        }
    }

    private char writeText(String text, XMLStreamWriter out, char previous) throws XMLStreamException {
        if (!xhtmlCharacterHandling) {
            out.writeCharacters(text);
            return previous;
        }
        // For example "a\r\nb" gives a, br, b, because the CR writes the br and the LF after it is
        // skipped. "a\n\nb" gives two br.
        int blockStart = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                out.writeCharacters(text.substring(blockStart, i));
                blockStart = i + 1;
                // a CR LF pair is one line break
                if (c == '\r' || previous != '\r') {
                    out.writeEmptyElement("br");
                }
            }
            previous = c;
        }
        out.writeCharacters(text.substring(blockStart));
        return previous;
    }

    /**
     * Moves the reader from the start of an element to its end, past everything it holds.
     */
    public static void skipToCloseOfElement(XMLStreamReader in, String localName) throws XMLStreamException {
        // Depth counts nested starts, so an inner element with the same name does not end the
        // skip. The reader must start on the element's start, and at the end of the stream this
        // just returns.
        int depth = 0;
        while (in.hasNext()) {
            int event = in.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (depth == 0 && localName.equals(in.getLocalName())) {
                    return;
                }
                depth--;
            }
        }
    }
}
