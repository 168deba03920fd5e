package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * This is used to communicate a Soft, Undelete or Hard delete operation on a tree or a single node.
 * 
 */
public class DeleteOperation extends AbstractTreeOperation {
    // Note that there is no parent in this abstraction--it's just a node to be deleted.
    private final boolean singleObj; // Whether a single object should be deleted
                                     // if this is false and a SOFT_DELETE or HARD_DELETE occurs, delete the tree rooted by
                                     // this node.

    public DeleteOperation(OperationType type, HierarchyObject delObj) {
        this(type, delObj, false);
    }

    public DeleteOperation(OperationType type, HierarchyObject delObj, boolean singleObj) {
        // No parents are recorded, so both parent getters return null; the position 0 gives child
        // sequence 1.
        super(type, delObj, null, null, 0);
        // Only SOFT_DELETE, HARD_DELETE and UNDELETE are accepted; any other type throws.
        switch (type) {
        case SOFT_DELETE:
        case HARD_DELETE:
            if (singleObj) {
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Soft and hard delete operations must operate on a tree." });
            }
            // Note that it falls through to the next case
        case UNDELETE:
            break;
        default:
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Illegal operation type " + type.toString() });
        }
        this.singleObj = singleObj;
    }

    public boolean isSingleNode() {
        return singleObj;
    }

}
