// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the repository server (see RepositoryServer): the small XML toolkit it reads requests and writes
 * replies with. El is an element being written; the static methods read parsed DOM elements.
 */
final class Xml {

    private Xml() {
    }

    /** An element of a reply: attributes in the order set, then child elements and text. */
    static final class El {
        final String name;
        private final List<String[]> attributes = new ArrayList<>();
        private final List<Object> content = new ArrayList<>();

        El(String name) {
            this.name = name;
        }

        /** Sets an attribute; a null value leaves it out. */
        El a(String attribute, Object value) {
            if (value != null) {
                attributes.add(new String[] { attribute, String.valueOf(value) });
            }
            return this;
        }

        El add(El child) {
            if (child != null) {
                content.add(child);
            }
            return this;
        }

        El text(String text) {
            if (text != null) {
                content.add(text);
            }
            return this;
        }

        boolean isEmpty() {
            return content.isEmpty();
        }

        void write(StringBuilder out) {
            out.append('<').append(name);
            for (String[] attribute : attributes) {
                out.append(' ').append(attribute[0]).append("=\"").append(escape(attribute[1])).append('"');
            }
            if (content.isEmpty()) {
                out.append("/>");
                return;
            }
            out.append('>');
            for (Object part : content) {
                if (part instanceof El) {
                    ((El) part).write(out);
                } else {
                    out.append(escape((String) part));
                }
            }
            out.append("</").append(name).append('>');
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            write(out);
            return out.toString();
        }
    }

    static El el(String name) {
        return new El(name);
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                case '\n': out.append("&#xA;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Parses a document, refusing DTDs and external entities. */
    static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new Fail(Fail.INVALID_DATA_STRUCTURE, "Malformed XML: " + e.getMessage());
        }
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Element e : children(parent)) {
            if (e.getTagName().equals(name)) {
                list.add(e);
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** @return the attribute's value, or null when it is absent */
    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
