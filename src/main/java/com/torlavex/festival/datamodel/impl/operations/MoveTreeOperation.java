/*
 * Moves a tree to a new parent as a MOVE operation, with the old and new parents added as
 * auxiliary references, and records whether links move with it.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;

/**
 * Moves a tree from one parent to another.
 *     
 */
public class MoveTreeOperation extends AbstractTreeOperation {
    private final boolean includeLinks;

    public MoveTreeOperation(HierarchyObject movedObject, HierarchyObject fromParent, HierarchyObject toParent, int toChildPosition,
            boolean includeLinks) {
        super(OperationType.MOVE, movedObject, fromParent, toParent, toChildPosition);
        this.includeLinks = includeLinks;
    }

    boolean isIncludeLinks() {
        return includeLinks;
    }
}
