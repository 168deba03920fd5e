/*
 * Carries the display settings and role flags of one column of a view definition, all taken from
 * the constructor and returned unchanged by the getters. No field can change after construction,
 * so whatever builds the column fixes every value, and nothing here checks, defaults or derives
 * any of them.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;

import net.jcip.annotations.Immutable;

/**
 * A column of a view definition.
 */
@Immutable
public class ColumnImpl implements DocumentViewDefinition.Column {

    private final String title;
    private final Guid guid;
    /**
     * Kept as given with no bounds, so a zero or negative width reaches callers unchanged.
     */
    private final int width;
    private final String alignment;
    private final boolean isIdentifier;
    private final String attrName;
    private final boolean isMainColumn;
    private final boolean isLink;
    private final boolean isObjectLevel;
    private final boolean isObjectNumber;

    /**
     * Arguments are stored in the order received; the last four booleans sit side by side, so
     * swapping two of them still compiles but silently changes the column's role, for instance
     * making a link column look like the main column.
     */
    public ColumnImpl(String title, Guid guid, int width, String alignment, boolean isIdentifier, String attrName,
            boolean isMainColumn, boolean isLink, boolean isObjectLevel, boolean isObjectNumber) {
        this.title = title;
        this.guid = guid;
        this.width = width;
        this.alignment = alignment;
        this.isIdentifier = isIdentifier;
        this.attrName = attrName;
        this.isMainColumn = isMainColumn;
        this.isLink = isLink;
        this.isObjectLevel = isObjectLevel;
        this.isObjectNumber = isObjectNumber;
    }

    public String getTitle() {
        return title;
    }

    public Guid getGuid() {
        return guid;
    }

    public int getWidth() {
        return width;
    }

    public String getAlignment() {
        return alignment;
    }

    public boolean isIdentifier() {
        return isIdentifier;
    }

    public String getAttrName() {
        return attrName;
    }

    public boolean isMainColumn() {
        return isMainColumn;
    }

    public boolean isLink() {
        return isLink;
    }

    public boolean isObjectLevel() {
        return isObjectLevel;
    }

    public boolean isObjectNumber() {
        return isObjectNumber;
    }
}
