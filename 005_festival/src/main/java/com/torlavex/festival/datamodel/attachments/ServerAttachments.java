package com.torlavex.festival.datamodel.attachments;

/**
 * A repository server's access to the pictures and files attached to its objects, as its adapter's factory makes
 * it.
 */
public interface ServerAttachments
{
}
