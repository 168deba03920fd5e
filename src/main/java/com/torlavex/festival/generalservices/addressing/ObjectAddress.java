package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of an object in a document.
 */
public interface ObjectAddress extends DocumentAddress {

    /**
     * Names an object within the document getDocumentGuid names.
     */
    Guid getObjectGuid();
}
