/*
 * Settings of a document view: its name, Guid, visibility and default flag, display toggles, the
 * outline level to show, the Guids from getCompressedNodes and an ordered list of columns.
 */
package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

public interface DocumentViewDefinition extends ViewDefinition {

    String getViewName();

    Guid getViewGuid();

    String getVisibility();

    boolean showSorted();

    boolean showFiltered();

    boolean showGraphicsLinks();

    boolean showSorted_Setting();

    boolean showDocExplorerLinks();

    boolean showFiltered_Setting();

    boolean showDocExplorer_Setting();

    boolean isDefault();

    List<Column> getColumns();

    boolean showPictures();

    boolean showChangeBars();

    int showLevel();

    boolean showOutlining();

    boolean showGraphicsMode();

    List<Guid> getCompressedNodes();

    /**
     * Each column gives a title, Guid, width, alignment and attribute name, plus flags for
     * identifier, main, link, object-level and object-number columns.
     */
    public interface Column {

        String getTitle();

        Guid getGuid();

        int getWidth();

        String getAlignment();

        boolean isIdentifier();

        boolean isMainColumn();

        boolean isLink();

        String getAttrName();

        boolean isObjectLevel();

        boolean isObjectNumber();

    }

}
