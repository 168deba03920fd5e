package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;

/**
 * Abstract superclass for tree-level operations such as Move. The primary node is the node the operation applies to. When given,
 * the former parent is recorded next as a remove child reference, followed by the new parent as an add child reference.
 */
 public abstract class AbstractTreeOperation extends Operation{
    private final int childSequence;
    // Reference list indexes of the from and to parents; 0 means not present.
    private final int fromRefIndex;
    private final int toRefIndex;

    /**
     * @param fromParent, may be null if the tree root is being moved
     * @param toParent, may be null if the tree root is being made no longer a member (such as a soft or hard delete in the
     *            enterprise.)
     * @param toChildPosition, may be -1 if the tree is being moved to or deleted from the root level.
     */
    protected AbstractTreeOperation(OperationType type, HierarchyObject obj, HierarchyObject fromParent,
            HierarchyObject toParent, int toChildPosition) {
        super(type, obj);
        // Index 0 is the primary reference added by the superclass, so parent references start at
        // 1; 0 therefore doubles as "no such parent".
        int refIndexCount = 1;
        if (fromParent != null) {
            add(new Reference(OperationType.REMOVE_CHILD_AUX, fromParent));
            // With both parents given, fromRefIndex is 1 and toRefIndex is 2; with only toParent,
            // toRefIndex is 1.
            fromRefIndex = refIndexCount;
            refIndexCount++;
        } else {
            fromRefIndex = 0;
        }
        if (toParent != null) {
            add(new Reference(OperationType.ADD_CHILD_AUX, toParent));
            toRefIndex = refIndexCount;
            refIndexCount++;
        } else {
            toRefIndex = 0;
        }
        // Sequence is 1-based: position 0 gives 1, position 3 gives 4. A negative position,
        // meaning root level, maps to Integer.MAX_VALUE so it sorts after every real position.
        childSequence = toChildPosition < 0 ? Integer.MAX_VALUE : toChildPosition + 1;
    }

    public int getChildSequence() {
        return childSequence;
    }

    public HierarchyObject getFromParent() {
        if (fromRefIndex > 0) {
            // Calling getReferences freezes the list, so no references can be added after this.
            return getReferences().get(fromRefIndex).getModifiedObjectInstance();
        }
        return null;
    }

    public HierarchyObject getToParent() {
        if (toRefIndex > 0) {
            return getReferences().get(toRefIndex).getModifiedObjectInstance();
        }
        return null;
    }
}
