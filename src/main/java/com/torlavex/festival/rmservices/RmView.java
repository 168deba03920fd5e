package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.util.List;

/**
 * The services that show a document through its views: the views, a page of content, the outline, and find.
 */
public interface RmView {

    ViewDefinitionResults<DocumentViewDefinition> getViewDefinitions(Guid document);

    List<HeadingDefinition> getViewHeadings(Guid documentId, Guid viewId);

    /**
     * The nearest heading above a row whose level is no deeper than the given one, or null.
     */
    Guid getRowHeading(Guid documentId, Guid viewId, Guid rowGuid, int maxAcceptableLevel);

    /**
     * Restores an applied view id from its serialised form "className@state".
     */
    AppliedViewId getAppliedViewId(String serialisedState);

    AppliedViewId getAppliedViewId(Guid documentId, Guid viewDefinitionId);

    ViewDefinition getViewDefinition(Guid documentId, Guid viewId);

    ViewDefinition getDefaultViewDefinition(Guid moduleGuid);

    /**
     * Pages by position: up to totalCount rows, starting at startIndex.
     */
    ViewResults getViewContent(AppliedViewId view, int startIndex, int totalCount,
            BaselineIndexType pruneToBaselineIndex);

    /**
     * Pages around a target: beforeCount of the totalCount rows come before the target.
     */
    ViewResults getViewContent(AppliedViewId view, Guid target, int beforeCount, int totalCount,
            BaselineIndexType pruneToBaselineIndex);

    /**
     * startObject and endObject bound the search, and isNewSearch tells a fresh search from a
     * continued one.
     */
    FindResult findNext(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject,
            boolean isRegExp, boolean matchCase, boolean isNewSearch);

    FindResult findPrevious(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject,
            boolean isRegExp, boolean matchCase, boolean isNewSearch);
}
