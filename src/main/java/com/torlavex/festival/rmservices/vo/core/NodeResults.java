package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import java.util.List;

/**
 * A list of nodes, possibly one part of a longer one.
 */
public interface NodeResults<T> {

    List<T> getNodes();

    int getEstimatedTotalSize();

    /**
     * True when this list is one part and more nodes follow it.
     */
    boolean hasMoreNodes();

    AppliedViewId getAppliedViewId();
}
