/*
 * Mutable holder for a list of nodes and its paging state, filled through setters; until they are
 * set, the nodes and applied view id are null, the size is 0 and hasMoreNodes is false.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import java.util.List;

/**
 * A list of nodes, filled in by its setters.
 */
public class NodeResultsImpl<T> implements NodeResults<T> {

    private List<T> nodes;
    private int estimatedTotalSize;
    private boolean hasMoreNodes;
    private AppliedViewId appliedViewId;

    public List<T> getNodes() {
        return nodes;
    }

    public void setNodes(List<T> nodes) {
        // Stored as given, without a copy, so later changes to the caller's list are visible here.
        this.nodes = nodes;
    }

    public int getEstimatedTotalSize() {
        return estimatedTotalSize;
    }

    public void setEstimatedTotalSize(int estimatedTotalSize) {
        this.estimatedTotalSize = estimatedTotalSize;
    }

    public boolean hasMoreNodes() {
        return hasMoreNodes;
    }

    public void setHasMoreNodes(boolean hasMoreNodes) {
        this.hasMoreNodes = hasMoreNodes;
    }

    public AppliedViewId getAppliedViewId() {
        return appliedViewId;
    }

    public void setAppliedViewId(AppliedViewId appliedViewId) {
        this.appliedViewId = appliedViewId;
    }
}
