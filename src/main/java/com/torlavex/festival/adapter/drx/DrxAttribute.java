/*
 * Immutable pair of one drx attribute key and its raw string value.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Represents an attribute in a drx file.
 *
 */
final class DrxAttribute {

	private final String value;
	private final DrxConstants.Attribute attr;

	public DrxAttribute(DrxConstants.Attribute attr, String value) {
		this.attr = attr;
		this.value = value;
	}

	public DrxConstants.Attribute getAttribute() {
		return attr;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Wraps the raw value in a new XtGuid on each call; nothing is cached.
	 */
	public Guid getGuid() {
		return new XtGuid(value);
	}
}
