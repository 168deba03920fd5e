package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;

/**
 * An attribute of an element of an ER Server reply: its name, as a known attribute (null for an unknown name), and
 * its value.
 */
final class ErsAttribute {

	private final ErsConstants.Attribute attr;
	private final String value;

	ErsAttribute(ErsConstants.Attribute attr, String value) {
		this.attr = attr;
		this.value = value;
	}

	ErsConstants.Attribute getAttribute() {
		return attr;
	}

	String getValue() {
		return value;
	}

	/**
	 * Each call builds a new ErsGuid from the value.
	 */
	ErsGuid getGuid() {
		return new ErsGuid(value);
	}
}
