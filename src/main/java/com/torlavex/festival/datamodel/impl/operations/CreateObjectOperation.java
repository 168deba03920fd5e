/*
 * Records the creation of a child node under a parent. The new child is the first reference and
 * fixes the operation type as CREATE, and the parent is the second reference, which is later read
 * back by index.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The prototype for a Create operation.
 *    
 */
public class CreateObjectOperation extends Operation {
    private final int childSequence;
    private final Kind kind;

    public CreateObjectOperation(HierarchyObject parent, HierarchyObject newChild, int childPosition, Kind childKind) {
        // Order matters: the first reference added sets the operation type and the primary object,
        // and getParent and getParentGuid rely on the parent being at index 1.
        super.add(new Reference(OperationType.CREATE, newChild));
        super.add(new Reference(OperationType.ADD_CHILD_AUX, parent));
        // 1-based sequence: position 0 gives 1. As in tree operations, a negative position (append)
        // maps to Integer.MAX_VALUE.
        childSequence = childPosition < 0 ? Integer.MAX_VALUE : childPosition + 1;
        this.kind = childKind;
    }
    public int getChildSequence() {
        return childSequence;
    }
    public Guid getKindGuid() {
        return kind.getGuid();
    }
    public Guid getParentGuid() {
        return getReferences().get(1).getModifiedObjectInstance().getGuid();
    }
    public HierarchyObject getParent() {
        return getReferences().get(1).getModifiedObjectInstance();
    }
}
