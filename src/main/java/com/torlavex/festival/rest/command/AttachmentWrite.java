package com.torlavex.festival.rest.command;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rest.ActionCommand;

import java.io.InputStream;

/**
 * Writes an attachment that an import awaits (context ATTACH_WRITE): the picture, base64 encoded, of the item the
 * urn names.
 */
public class AttachmentWrite implements ActionCommand {

	private final Urn attachmentUrn;
	/**
	 * This class neither reads nor closes the stream; whoever executes the command handles it.
	 */
	private final InputStream base64Stream;

	public AttachmentWrite(Urn attachmentUrn, InputStream base64Stream) {
		this.attachmentUrn = attachmentUrn;
		this.base64Stream = base64Stream;
	}

	public Urn getAttachmentUrn() {
		return attachmentUrn;
	}

	public InputStream getBase64Stream() {
		return base64Stream;
	}
}
