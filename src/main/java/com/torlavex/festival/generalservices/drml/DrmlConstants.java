/*
 * Defines the DRML element and attribute kinds with their XML tag names, plus a reverse lookup
 * from tag to constant. Each enum constructor registers its constant in a static map of the outer
 * class, which fromString then consults, falling back to UNRECOGNISED for any tag not listed.
 */
package com.torlavex.festival.generalservices.drml;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains constants that are shared across DRML implementations.  
 */
public class DrmlConstants {

    /**
     * Filled by the enum constructors; if two constants shared a tag, the later one would be the
     * one registered.
     */
    private static Map<String, DrmlElement> elementByTag = new HashMap<>();
    private static Map<String, DrmlAttribute> attributeByTag = new HashMap<>();

    public static enum DrmlElement implements BaseXmlTransformer.ElementTag {
        STRONG("strong"),
        PARAGRAPH("p"),
        LINEBREAK("br"),
        STRIKETHRU("strike"),
        UNDERLINE("u"),
        BLOCKQUOTE("blockquote"),
        UNORDEREDLIST("ul"),
        LISTENTRY("li"),
        SUPERSCRIPT("sup"),
        SUBSCRIPT("sub"),
        ATTACHMENT("attachment"),
        EMPHASIS("em"),
        INTERNAL_DRML_WRAPPER("drml"),
        /**
         * Has a null tag, so it is stored under the null key and toString returns null for it.
         */
        UNRECOGNISED(null /* not xml tag */);

        private final String elemtag;

        private DrmlElement(String tag) {
            elementByTag.put(tag, this);
            elemtag = tag;
        }

        /**
         * Unknown and null tags both yield UNRECOGNISED, so callers never get null back.
         */
        public static DrmlElement fromString(String tag) throws InvalidMethodException {
            DrmlElement ret = elementByTag.get(tag);
            return ret == null ? UNRECOGNISED : ret;
        }

        @Override
        public String toString() {
            return elemtag;
        }

    }

    public static enum DrmlAttribute {
        REFERENCE("ref"),
        TYPE("type"),
        STATEVERIFIER("sv"),
        UNRECOGNISED(null /* no xml tag */);

        private final String attrtag;

        private DrmlAttribute(String tag) {
            attributeByTag.put(tag, this);
            attrtag = tag;
        }

        public static DrmlAttribute fromString(String tag) {
            DrmlAttribute ret = attributeByTag.get(tag);
            return ret == null ? UNRECOGNISED : ret;
        }

        @Override
        public String toString() {
            return attrtag;
        }
    }

}
