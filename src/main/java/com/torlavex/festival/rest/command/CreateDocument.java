package com.torlavex.festival.rest.command;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rest.ActionCommand;

/**
 * Creates the document being imported, named and described, in the folder or project parentUrn names.
 */
public class CreateDocument implements ActionCommand {

	private final Urn parentUrn;
	private final String name;
	/**
	 * Optional and null unless set; the parent and name are fixed at construction.
	 */
	private String description;

	public CreateDocument(Urn parentUrn, String name) {
		this.parentUrn = parentUrn;
		this.name = name;
	}

	public Urn getParentUrn() {
		return parentUrn;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
