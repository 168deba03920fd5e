/*
 * Holds the guid, primary attribute value and kind type of one hierarchy item; the guid is fixed
 * at construction, while the other two stay null until their setters are called.
 */
package com.torlavex.festival.adapter.ers.scripting;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generic.ScriptTreeNode;

/**
 * The basic details of a hierarchy item as an ER Server script reports them.
 */
public class ErsScriptTreeNodeImpl implements ScriptTreeNode {

	private final Guid guid;
	private String primaryAttributeValue;
	private Kind.KindType type;

	public ErsScriptTreeNodeImpl(Guid guid) {
		this.guid = guid;
	}

	public Guid getGuid() {
		return guid;
	}

	public String getPrimaryAttributeValue() {
		return primaryAttributeValue;
	}

	/**
	 * Takes the value as given, null included, and replaces any earlier one.
	 */
	public void setPrimaryAttributeValue(String primaryAttributeValue) {
		this.primaryAttributeValue = primaryAttributeValue;
	}

	public Kind.KindType getType() {
		return type;
	}

	public void setType(Kind.KindType type) {
		this.type = type;
	}
}
