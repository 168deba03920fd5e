/*
 * Groups the XHTML element, attribute and query-parameter names, plus CSS class names, that the
 * DRML codec writes. The first three enums register each constant in a static map of the outer
 * class from their constructors. Their fromString methods look a string up in that map and fall
 * back to UNRECOGNISED when nothing matches. toString returns the raw name, which the decoder
 * passes to the XMLStreamWriter and appends into attachment URLs.
 */
package com.torlavex.festival.generalservices.drml.codec;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * Enums containing constants specific to the XHTML standard.
 */
public class XhtmlConstants
{
    // Lookup tables filled by the enum constructors below.
    private static Map<String, XhtmlElement> elementByTag = new HashMap<>();
    private static Map<String, XhtmlAttribute> attributeByTag = new HashMap<>();
    private static Map<String, XhtmlQueryParameter> queryParamByTag = new HashMap<>();

    /**
     * The XHTML elements used by the codec. Unknown tags map to {@link #UNRECOGNISED}.
     */
    public enum XhtmlElement implements BaseXmlTransformer.ElementTag
    {
        B("b"),
        P("p"),
        BR("br"),
        STRIKE("strike"),
        U("u"),
        BLOCKQUOTE("blockquote"),
        UL("ul"),
        LI("li"),
        SUP("sup"),
        SUB("sub"),
        IMG("img"),
        I("i"),
        DIV("div"),
        H1("h1"),
        H2("h2"),
        H3("h3"),
        H4("h4"),
        H5("h5"),
        H6("h6"),
        SPAN("span"),
        TD("td"),
        /**
         * Registers a null key, which HashMap accepts; this constant's toString therefore returns
         * null.
         */
        UNRECOGNISED(null);

        private final String elemtag;

        /**
         * An enum constructor may not refer to the enum's own non-constant static fields, so the
         * map lives in the outer class. Referring to it here initialises XhtmlConstants first, so
         * the map already exists.
         */
        XhtmlElement(final String tag)
        {
            XhtmlConstants.elementByTag.put(tag, this);
            elemtag = tag;
        }

        /**
         * Exact, case-sensitive lookup: "br" yields BR but "BR" yields UNRECOGNISED, and a null
         * tag finds the key that UNRECOGNISED registered.
         */
        public static XhtmlElement fromString(final String tag) throws InvalidMethodException
        {
            final XhtmlElement ret = elementByTag.get(tag);
            return (ret == null ? XhtmlElement.UNRECOGNISED : ret);
        }

        @Override
        public String toString()
        {
            return elemtag;
        }
    }

    /**
     * The XHTML attributes used by the codec. Unknown names map to {@link #UNRECOGNISED}.
     */
    public enum XhtmlAttribute
    {
        SRC("src"),
        CLASS("class"),
        ALT("alt"),
        STYLE("style"),
        UNRECOGNISED(null);

        private final String attrtag;

        XhtmlAttribute(final String tag)
        {
            XhtmlConstants.attributeByTag.put(tag, this);
            attrtag = tag;
        }

        /**
         * Same exact-match lookup as for elements; for example "SRC" maps to UNRECOGNISED.
         */
        public static XhtmlAttribute fromString(final String tag) throws InvalidMethodException
        {
            final XhtmlAttribute ret = attributeByTag.get(tag);
            return (ret == null ? XhtmlAttribute.UNRECOGNISED : ret);
        }

        @Override
        public String toString()
        {
            return attrtag;
        }

    }

    /**
     * Query parameter names that the decoder uses to build an attachment image URL, for example
     * obj for the current object.
     */
    public enum XhtmlQueryParameter
    {
        VARIANT("variant"),
        OBJECTGUID("obj"),
        REFERENCE("ref"),
        STATEVERIFIER("sv"),
        UNRECOGNISED(null);

        private final String paramtag;

        XhtmlQueryParameter(final String tag)
        {
            XhtmlConstants.queryParamByTag.put(tag, this);
            paramtag = tag;
        }

        public static XhtmlQueryParameter fromString(final String tag) throws InvalidMethodException
        {
            final XhtmlQueryParameter ret = queryParamByTag.get(tag);
            return (ret == null ? XhtmlQueryParameter.UNRECOGNISED : ret);
        }

        @Override
        public String toString()
        {
            return paramtag;
        }

    }

    /**
     * CSS class names have no reverse lookup map; only toString is provided, and it returns the
     * given name, such as indent3.
     */
    public enum CssClass
    {
        HEADINGNUM("headingNum"),
        INDENT1("indent1"),
        INDENT2("indent2"),
        INDENT3("indent3"),
        INDENT4("indent4"),
        INDENT5("indent5"),
        INDENT6("indent6"),
        INDENT7("indent7"),
        INDENT8("indent8"),
        INDENT9("indent9"),
        INDENT10("indent10"),
        HEADING1("heading1"),
        HEADING2("heading2"),
        HEADING3("heading3"),
        HEADING4("heading4"),
        HEADING5("heading5"),
        HEADING6("heading6"),
        COLUMNDATE("columnDate"),
        COLUMNINTEGER("columnInteger"),
        COLUMNDECIMAL("columnDecimal"),
        COLUMNENUMERATION("columnEnum"),
        COLUMNGENERAL("columnGeneral"),
        DELETED("deleted");

        private final String name;

        private CssClass(final String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
