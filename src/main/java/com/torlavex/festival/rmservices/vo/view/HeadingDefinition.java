package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A heading of a document's outline.
 */
public interface HeadingDefinition {

    String getHeaderText();

    int getLevel();

    /**
     * Kept as text, since paragraph numbers such as "1.2-1" are not plain numbers.
     */
    String getParagraphNumber();

    Guid getGuid();
}
