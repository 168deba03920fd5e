package com.torlavex.festival.rest.command;

import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Writes one element of the imported document's body as an object of the document: the object with the element's
 * id is amended, or a new one is made. Its content is the element, its attribute values keyed by attribute id, and
 * its special parts (ATTACHMENT: the ids of the pictures it holds, a String[]).
 */
public class AmendObject implements ActionCommand {

	/**
	 * Keys of the specialTags map; ATTACHMENT maps to a String[] of picture ids.
	 */
	public enum SpecialTag {
		ATTACHMENT
	}

	private String id;
	private boolean isRequirement;
	private Document content;
	private Map<SpecialTag, Object> specialTags;
	private Map<String, String> attributeValues;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setIsRequirement(boolean isRequirement) {
		this.isRequirement = isRequirement;
	}

	public boolean isRequirement() {
		return isRequirement;
	}

	/**
	 * The document and maps are stored as they are given, so later changes by the caller show
	 * through.
	 */
	public void setContent(Document content, Map<SpecialTag, Object> specialTags, Map<String, String> attributeValues,
			CommandContextMap<CommandContextMap.CommandKey, CommandContext> commandContext) {
		this.content = content;
		this.specialTags = specialTags;
		this.attributeValues = attributeValues;
	}

	public Document getContent() {
		return content;
	}

	/**
	 * Callers must cast each value to the type that belongs to its tag.
	 */
	public Map<SpecialTag, Object> getSpecialTags() {
		return specialTags;
	}

	public Map<String, String> getAttributeValues() {
		return attributeValues;
	}
}
