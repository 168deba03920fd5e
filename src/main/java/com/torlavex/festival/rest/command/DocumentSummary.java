package com.torlavex.festival.rest.command;

import com.torlavex.festival.rest.ActionCommand;

import java.util.Map;

/**
 * What the imported document says of itself, written once its body is done: its attribute values (keyed by
 * attribute id), its links (href to title) and the user who imports it.
 */
public class DocumentSummary implements ActionCommand {

	/**
	 * Every field is null until it is set, and the setters keep the maps as they are given.
	 */
	private Map<String, String> attributeValues;
	private Map<String, String> baseHyperLinks;
	private String currentUser;

	public Map<String, String> getAttributeValues() {
		return attributeValues;
	}

	public void setAttributeValues(Map<String, String> attributeValues) {
		this.attributeValues = attributeValues;
	}

	public Map<String, String> getBaseHyperLinks() {
		return baseHyperLinks;
	}

	public void setBaseHyperLinks(Map<String, String> baseHyperLinks) {
		this.baseHyperLinks = baseHyperLinks;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}
}
