/*
 * Holds one outline heading, namely its text, nesting level, paragraph number and the guid of its
 * object, fixed at construction and returned unchanged by the getters.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;

import net.jcip.annotations.Immutable;

/**
 * A heading of a document's outline.
 */
@Immutable
public class HeadingDefinitionImpl implements HeadingDefinition {

    private final String headerText;
    /**
     * Kept with no range check; level and paragraphNumber are stored separately, so nothing here
     * keeps them consistent with each other.
     */
    private final int level;
    private final String paragraphNumber;
    private final Guid guid;

    public HeadingDefinitionImpl(String headerText, int level, String paragraphNumber, Guid guid) {
        this.headerText = headerText;
        this.level = level;
        this.paragraphNumber = paragraphNumber;
        this.guid = guid;
    }

    public String getHeaderText() {
        return headerText;
    }

    public int getLevel() {
        return level;
    }

    public String getParagraphNumber() {
        return paragraphNumber;
    }

    public Guid getGuid() {
        return guid;
    }
}
