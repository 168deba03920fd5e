package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;

/**
 * The tree node of a document or of one of its baselines.
 */
public interface DocumentTreeNode extends TreeNode {

    BaselineIndexType getBaselineIndex();

    /**
     * @return the last modification, in seconds
     */
    long getLastModifiedTimestamp();

    /**
     * A count above zero makes the tree listing add a summary entry, for example "2 Baselines".
     */
    int getBaselineCount();

    boolean isBaselined();

    String getBaselineName();
}
