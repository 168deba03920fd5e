/*
 * Streams an attachment of an object through the attachments interface of the object's repository,
 * which is found from the repository id in the object's guid. One interface per repository is made
 * by that repository's factory on first use and reused afterwards. A missing file comes back as an
 * attachment-not-found error that names the reference; any other server error passes through
 * unchanged.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAttachments;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Attachments read through the adapter of the object's repository.
 */
@ThreadSafe
public class RmAttachmentsImpl implements RmAttachments {

    /**
     * Attachments interfaces by repository id; entries are added here and never removed.
     */
    private final ConcurrentHashMap<String, ServerAttachments> attachments = new ConcurrentHashMap<String, ServerAttachments>();

    public void readAttachment(TypedOutputStream out, Guid objectId, String reference, String stateVerifier,
            AttachmentVariant variant) throws IOException {
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(objectId);
        ServerAttachments serverAttachments = attachments.get(repositoryId);
        if (serverAttachments == null) {
            // Calling putIfAbsent and then get keeps one instance per repository even when two
            // threads race, though the factory may then be called twice and the extra interface
            // dropped.
            attachments.putIfAbsent(repositoryId, ServerInterfaceFactory.getFactory(repositoryId)
                    .makeAttachmentsInterface(repositoryId));
            serverAttachments = attachments.get(repositoryId);
        }
        try {
            serverAttachments.readAttachment(out, objectId, reference, stateVerifier, variant);
        } catch (ServerException e) {
            if (e.getReason() != ServerException.Reason.FILE_NOT_FOUND) {
                throw e;
            }
            throw new InvalidMethodException(InvalidMethodException.Reason.ATTACHMENT_NOT_FOUND, e, reference);
        }
    }
}
