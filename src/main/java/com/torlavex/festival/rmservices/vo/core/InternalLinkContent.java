/*
 * Internal link content naming its target by absolute number, document name and Guid, plus the
 * link Guid and baseline name.
 */
package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.identity.Guid;

public interface InternalLinkContent extends LinkContent {

    int getAbsoluteNumber();

    String getDocumentName();

    Guid getDocumentGuid();

    Guid getLinkGuid();

    String getBaselineName();
}
