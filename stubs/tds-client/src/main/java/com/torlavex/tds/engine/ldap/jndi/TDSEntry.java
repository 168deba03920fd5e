/*
 * Part of the stand-in for the directory (TDS) client library, which can't be had here (stubs/tds-client, README):
 * an entry of its in-memory directory.
 */
package com.torlavex.tds.engine.ldap.jndi;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A directory entry: named attributes (names ignore case, as in LDAP), each with one or more values.
 */
public class TDSEntry {

	private final Map<String, Vector<String>> attributes = new TreeMap<String, Vector<String>>(String.CASE_INSENSITIVE_ORDER);

	protected TDSEntry() {
	}

	/**
	 * Reads the entry's {@code <attribute name=".." value=".."/>} children from TDSConfiguration.xml.
	 */
	protected TDSEntry(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && ((Element) children.item(i)).getTagName().equals("attribute")) {
				Element attribute = (Element) children.item(i);
				add(attribute.getAttribute("name"), attribute.getAttribute("value"));
			}
		}
	}

	protected void add(String name, String value) {
		if (!attributes.containsKey(name)) {
			attributes.put(name, new Vector<String>());
		}
		attributes.get(name).add(value);
	}

	/** The attribute's first value, or null when the entry has none. */
	protected String value(String name) {
		Vector<String> values = attributes.get(name);
		return values == null ? null : values.firstElement();
	}

	/** The attribute's values, empty when the entry has none. */
	protected Vector<String> values(String name) {
		Vector<String> values = attributes.get(name);
		return values == null ? new Vector<String>() : new Vector<String>(values);
	}

	/** Whether one of the attribute's values matches the pattern of a search filter's assertion. */
	boolean matches(String name, Pattern pattern) {
		for (String value : values(name)) {
			if (pattern.matcher(value).matches()) {
				return true;
			}
		}
		return false;
	}
}
