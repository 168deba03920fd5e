package com.torlavex.festival.rest;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rest.command.AmendObject;
import com.torlavex.festival.rest.command.AttachmentMapping;
import com.torlavex.festival.rest.command.AttachmentWrite;
import com.torlavex.festival.rest.command.Attribute;
import com.torlavex.festival.rest.command.CreateDocument;
import com.torlavex.festival.rest.command.DocumentSummary;
import com.torlavex.festival.rest.command.GroupEdit;

import java.io.InputStream;
import java.util.Collection;

/**
 * Makes the commands of the REST interface; a server's generic operations hand one out and run what it makes.
 */
public class RestCommandFactory {

	/**
	 * The new document is placed under parentUrn; no check on either argument is made here.
	 */
	public CreateDocument makeCreateDocumentCommand(Urn parentUrn, String name) {
		return new CreateDocument(parentUrn, name);
	}

	public Attribute makeAttributeCommand() {
		return new Attribute();
	}

	/**
	 * The type system is a group of attribute commands, run in order.
	 */
	public ActionCommand makeTypeSystemGroupCommand(Collection<Attribute> attributes) {
		// Attributes are added in the collection's iteration order; an empty collection gives a
		// group with no commands.
		GroupEdit group = new GroupEdit();
		for (Attribute attribute : attributes) {
			group.addCommand(attribute);
		}
		return group;
	}

	public GroupEdit makeObjectGroupEditCommand() {
		return new GroupEdit();
	}

	public AmendObject makeAmendObjectCommand() {
		return new AmendObject();
	}

	public DocumentSummary makeDocumentSummaryCommand() {
		return new DocumentSummary();
	}

	public ActionCommand makeAttachmentMappingCommand() {
		return new AttachmentMapping();
	}

	public ActionCommand makeAttachmentWriteCommand(Urn attachmentUrn, InputStream base64Stream) {
		return new AttachmentWrite(attachmentUrn, base64Stream);
	}
}
