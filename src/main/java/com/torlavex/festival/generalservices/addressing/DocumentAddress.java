package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of a document, opened in a view.
 */
public interface DocumentAddress extends Address {

    /**
     * The document opened; its view comes from getViewGuid.
     */
    Guid getDocumentGuid();

    /**
     * @return the view to open the document in, or null for its default view
     */
    Guid getViewGuid();
}
