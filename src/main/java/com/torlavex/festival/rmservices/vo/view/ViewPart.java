package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;

import java.util.List;

public interface ViewPart {

    List<InternalLinkContent> getLinks();

    List<ExternalLinkContent> getExternalLinks();

    /**
     * hasInLinks covers echo and normal links together.
     */
    boolean hasInLinks();
    
/** True if there are only "echo" in-links, excluding all normal (non-echo) in-links */
    boolean hasEchoInLinksOnly();
    
/** True if there are only "echo" out-links, excluding all normal (non-echo) out-links */
    boolean hasEchoOutLinksOnly();

    boolean hasOutLinks();

    Guid getObjectGuid();

    Urn getObjectUrn();

    /**
     * One entry per column, in the order of the column types in ViewResults.
     */
    List<CellContent> getCellContents();

    /**
     * Position of the part within the view; getAbsoluteNumber is the object's fixed number in the
     * document.
     */
    long getIndex();

    String getParagraphNumber();

    long getAbsoluteNumber();

    boolean hasDiscussions();

    /**
     * Timestamp of the object data, usable to detect changes since this part was read.
     */
    long getObjectDataTimestamp();

    boolean isDeleted();
}
