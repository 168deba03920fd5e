package com.torlavex.festival.rest.command.context;

import com.torlavex.festival.generalservices.identity.Urn;

/**
 * The import (sessionId) an attachment written to the urn belongs to.
 */
public class AttachmentWriteContext implements CommandContext {

	private final Urn attachmentUrn;
	private final String sessionId;

	public AttachmentWriteContext(Urn attachmentUrn, String sessionId) {
		this.attachmentUrn = attachmentUrn;
		this.sessionId = sessionId;
	}

	public Urn getAttachmentUrn() {
		return attachmentUrn;
	}

	public String getSessionId() {
		return sessionId;
	}
}
