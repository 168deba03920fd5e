package com.torlavex.festival.rest.command;

import com.torlavex.festival.rest.ActionCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines an attribute of the imported document's type system: its id, name, type, whether it applies to the
 * document, its objects or both, and for an enumeration its literals (literal id to display name, in order).
 */
public class Attribute implements ActionCommand {

	public enum ScopeType {
		DOCUMENT, OBJECT, BOTH
	}

	public enum Type {
		NUMBER, STRING, REAL, BOOLEAN, URI, ENUMERATION, DATE
	}

	private String id;
	private ScopeType scope;
	private Type type;
	private String name;
	/**
	 * Keeps the literals in the order they were added; setting an existing key replaces its
	 * display name but keeps its position.
	 */
	private final Map<String, String> keyValues = new LinkedHashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ScopeType getScope() {
		return scope;
	}

	public void setScope(ScopeType scope) {
		this.scope = scope;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKeyValue(String key, String value) {
		keyValues.put(key, value);
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it change this attribute.
	 */
	public Map<String, String> getKeyValues() {
		return keyValues;
	}
}
