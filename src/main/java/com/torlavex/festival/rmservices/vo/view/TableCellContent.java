/*
 * Contents of one table cell, adding to CellContent its internal and external links, plus flags
 * for in-links, out-links, discussions, deletion and echo-only links.
 */
package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;

import java.util.List;

public interface TableCellContent extends CellContent {

    List<InternalLinkContent> getInternalLinks();

    List<ExternalLinkContent> getExternalLinks();

    boolean hasInLinks();

    boolean hasOutLinks();

    boolean hasDiscussions();

    boolean isDeleted();

    boolean hasEchoInLinksOnly();

    boolean hasEchoOutLinksOnly();

}
