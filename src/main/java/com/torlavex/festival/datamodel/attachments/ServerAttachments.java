package com.torlavex.festival.datamodel.attachments;

import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;

import java.io.IOException;

/**
 * A repository server's access to the pictures and files attached to its objects, as its adapter's factory makes
 * it.
 */
public interface ServerAttachments
{
	/**
	 * Writes an object's attachment, named by its reference and state verifier, in the variant asked for, with its
	 * content type.
	 */
	public void readAttachment(TypedOutputStream outStream, Guid objectId, String reference, String stateVerifier,
			AttachmentVariant variant) throws IOException;
}
