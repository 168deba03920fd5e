/*
 * Reads one attachment of a repository object through an ErsComms bound to the repository's URL.
 * The reply's element is checked, its content is turned into bytes, and the bytes and content type
 * are written to the caller's stream.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The pictures and files attached to the objects of an ER Server repository, read with the GetAttachment
 * transaction: the reply's Attachment element gives the content type and the content, base64-encoded or plain.
 */
class ErsAttachments implements ServerAttachments, ErsConstants {

	private final ErsComms comms;

	ErsAttachments(String repositoryId) {
		// Empty strings are passed for user and password, and this one comms object serves every
		// read.
		comms = new ErsComms(UrnUtils.getUrlFromRepository(repositoryId), "", "");
	}

	public void readAttachment(TypedOutputStream outStream, Guid objectId, String reference, String stateVerifier,
			AttachmentVariant variant) throws IOException {
		ErsServerResult result = comms.getAttachment(objectId, reference, stateVerifier, variant);
		try {
			XmlResultIterator attachment = result.getChildIterator();
			attachment.assertElement(Element.ATTACHMENT);
			String contentType = attachment.getAttribute(Attribute.TYPE);
			// Only the exact VAL_ENCODED_BASE64 value selects decoding; a missing ENCODED
			// attribute gives null, so the text is taken as plain UTF-8.
			boolean encoded = VAL_ENCODED_BASE64.equals(attachment.getAttribute(Attribute.ENCODED));
			String content = attachment.getDescendentText();
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet, so wrapped content still decodes.
			byte[] bytes = encoded ? Base64.getMimeDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
			outStream.setContentType(contentType);
			outStream.write(bytes, 0, bytes.length);
		} finally {
			// The reply is closed whether reading succeeds or assertElement throws on an
			// unexpected element.
			result.close();
		}
	}
}
