package com.torlavex.festival.rest.command.context;

import com.torlavex.festival.generalservices.identity.Urn;

/**
 * The import (sessionId) an attachment written to the urn belongs to; the write command carries the urn.
 */
public class AttachmentWriteContext implements CommandContext {

	private final String sessionId;

	/**
	 * Only the session id is kept; the urn travels on the AttachmentWrite command.
	 */
	public AttachmentWriteContext(Urn attachmentUrn, String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
