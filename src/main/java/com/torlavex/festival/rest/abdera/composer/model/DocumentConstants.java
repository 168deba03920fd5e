/*
 * Holds the XML namespace URIs and the element and attribute names used when reading a composer
 * document, together with lookups that turn a tag string back into its enum constant. Each enum
 * stores its XML spelling and returns it from both toString and getXmlTag. Each lookup scans the
 * constants in declaration order. It returns null for a null tag and a fallback constant when
 * nothing matches.
 */
package com.torlavex.festival.rest.abdera.composer.model;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.xmlutil.ResultAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentConstants {
	public static final String ATTRIBUTE_NAMESPACE = "http://schema.ibm.com/rdm/2008/Attribute";
	public static final String HTML_NAMESPACE = "http://www.w3.org/TR/REC-html40";
	public static final String ATTRIBUTE_STYLE_NAMESPACE = "http://schema.ibm.com/rdm/2008/attribute/style";
	public static final String BASE_NAMESPACE = "http://jazz.net/xmlns/alm/rm/Base/v0.1";
	public static final String RICHTEXT_NAMESPACE = "http://jazz.net/xmlns/alm/rm/RichText/v0.1";

	/**
	 * Prefix whose namespace URI the parser looks up among the root element's declarations, so it
	 * can read attributes such as name and href.
	 */
	public static final String BASE_NAMESPACE_PREFIX = "base";

	/*
	 * Element names for entire Composer document
	 */
	public enum DocumentElement {
		TEXT("text"),
		BODY ("body"),
		ANCHOR("a"), // lowercase
		P ("p"),
		DESCRIPTION("description"),
		LINK("link"),
		TABLE("table"),
		IMG("img"),
		BOOLEANATTRIBUTE("booleanAttribute"),
		DATEATTRIBUTE("dateAttribute"),
		DECIMALATTRIBUTE("decimalAttribute"),
		ENUMERATIONATTRIBUTE("enumerationAttribute"),
		FLOATATTRIBUTE("floatAttribute"),
		INTEGERATTRIBUTE("integerAttribute"),
		STRINGATTRIBUTE("stringAttribute"),
		URIATTRIBUTE("URIAttribute"),
		DOCUMENTATTRS("documentAttributes"),
		ARTIFACTATTRS("artifactAttributes"),
		VALIDCONTENTTYPE("validContentType"),

		ATTRIBUTEGROUP ("attributeGroupStyle"),
		ENUMATTR("enumerationAttributeStyle"),
		ENUMVALUES("enumerationLiteralStyle"),
		BASICATTR("attributeStyle"),
		/**
		 * Shares its tag with VALIDCONTENTTYPE. Because fromString returns the first match in
		 * declaration order, "validContentType" always resolves to VALIDCONTENTTYPE and never to
		 * this constant.
		 */
		VALIDTYPE("validContentType"),
		/**
		 * Fallback for lookups that match no tag. Its tag is null, so the equality test in
		 * fromString never selects it, and its toString returns null.
		 */
		UNRECOGNISED(null),
		;

		private final String elemtag;
		DocumentElement(String tag) {
			elemtag = tag;
		}

		@Override
		public String toString() {
			return elemtag;
		}

		public String getXmlTag() {
			return elemtag;
		}

		/**
		 * Returns the enum matching the xmlTag.
		 * Can return UNRECOGNISED Enum, or null for a null tag.
		 *
		 * @param xmlTag the tag to match
		 * @return enum matching that tag.
		 * @throws InvalidMethodException
		 */
		public static DocumentElement fromString(String xmlTag) throws InvalidMethodException {
			if (xmlTag == null )
				return null;
			// Case-sensitive scan: "body" gives BODY, while "Body" falls through to UNRECOGNISED.
			for (DocumentElement e : DocumentElement.values()) {
				if (xmlTag.equals(e.getXmlTag())) {
					return e;
				}
			}
			return UNRECOGNISED;
		}
	}

	/**
	 * Document Attributes
	 */
	public enum DocumentAttribute implements ResultAttribute {
		/* XML tags */
		NAME ("name"),
		HREF ("href"),
		/* anchor only */
		ANCHOR_TITLE ("title"),
		PARENTLOCATION ("parentLocation"),
		ISREQUIREMENT ("isRequirement"),
		/**
		 * artifact Attributes
		 */
		ID ("id"),
		DESCRIPTION ("description"),
		NAMESPACE ("namespace"),
		DISPLAYNAME ("displayName"),
		TYPE ("type"),
		KEY ("key"),
		VALUE ("value"),
		UNRECOGNISED(null)
		;

		private String xmlTag;

		private  DocumentAttribute (String xmlTag) {
			this.xmlTag = xmlTag;
		}

		public String getXmlTag() {
			return xmlTag;
		}

		@Override
		public String toString() {
			return xmlTag;
		}

		/**
		 * Uses the same case-sensitive scan as DocumentElement.fromString: "href" gives HREF, an
		 * unknown name gives UNRECOGNISED, and null gives null.
		 */
		public static  DocumentAttribute getAttribute(String xmlTag) {
			if (xmlTag == null )
				return null;
			for (DocumentAttribute e : DocumentAttribute.values()) {
				if (xmlTag.equals(e.getXmlTag())) {
					return e;
				}
			}
			return UNRECOGNISED;
		}
	}
	/**
	 * Attribute value types, matched by constant name rather than by a stored tag.
	 */
	public enum DocumentAttributeTypes {
		NUMBER,
		INTEGER,
		STRING,
		URI,
		REAL,
		DECIMAL,
		BOOLEAN,
		ENUM,
		DATE
		;
		public static DocumentAttributeTypes getType(final String xmlTag) {
			if (xmlTag == null )
				return null;
			for (DocumentAttributeTypes e : values()) {
				// Both sides are upper-cased, so "string" and "String" both give STRING.
				if (xmlTag.toUpperCase().equals(e.toString().toUpperCase())) {
					return e;
				}
			}
			// Any non-null text that names no constant is treated as an enumeration, so "colour"
			// gives ENUM.
			return ENUM;
		}


	}

	/**
	 * Tags of the eight typed attribute elements, from booleanAttribute to URIAttribute. The list
	 * is read-only, so add or remove throws UnsupportedOperationException.
	 */
	public static final  List<String>ATTR_VALUES_LIST;
	static {
		List<String> list = new ArrayList<String>();
		list.add(DocumentElement.BOOLEANATTRIBUTE.toString());
		list.add(DocumentElement.DATEATTRIBUTE.toString());
		list.add( DocumentElement.DECIMALATTRIBUTE.toString());
		list.add(DocumentElement.ENUMERATIONATTRIBUTE.toString());
		list.add(DocumentElement.FLOATATTRIBUTE.toString());
		list.add(DocumentElement.INTEGERATTRIBUTE.toString());
		list.add(DocumentElement.STRINGATTRIBUTE.toString());
		list.add( DocumentElement.URIATTRIBUTE.toString());
		ATTR_VALUES_LIST =  Collections.unmodifiableList(list);
	}

}
