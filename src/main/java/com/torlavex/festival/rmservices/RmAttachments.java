package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;

import java.io.IOException;

/**
 * The pictures and files attached to objects.
 */
public interface RmAttachments {

    /**
     * Writes an attachment's bytes, with its content type, to the stream.
     *
     * @throws com.torlavex.festival.generalservices.exception.InvalidMethodException ATTACHMENT_NOT_FOUND if the
     *         object has no such attachment
     */
    void readAttachment(TypedOutputStream out, Guid objectId, String reference, String stateVerifier,
            AttachmentVariant variant) throws IOException;
}
