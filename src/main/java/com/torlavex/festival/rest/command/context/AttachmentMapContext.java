package com.torlavex.festival.rest.command.context;

import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Map;

/**
 * Asks for the attachments an import (sessionId) of a document awaits; the run gives them as picture id to the urn
 * the attachment is written to.
 */
public class AttachmentMapContext implements CommandContext {

	private final Urn documentUrn;
	private final String sessionId;
	/**
	 * Null until the run sets it; keys are picture ids and values are the urns the attachments are
	 * written to.
	 */
	private Map<String, String> attachmentMap;

	public AttachmentMapContext(Urn documentUrn, String sessionId) {
		this.documentUrn = documentUrn;
		this.sessionId = sessionId;
	}

	public Urn getDocumentUrn() {
		return documentUrn;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Map<String, String> getAttachmentMap() {
		return attachmentMap;
	}

	public void setAttachmentMap(Map<String, String> attachmentMap) {
		this.attachmentMap = attachmentMap;
	}
}
