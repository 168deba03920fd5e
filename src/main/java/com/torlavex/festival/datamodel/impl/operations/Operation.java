package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Represents a single operation.
 * </p>
 *     
 */
public abstract class Operation {
    
    /**
     * Replaced by an unmodifiable view on the first getReferences call; add then throws from that
     * point on.
     */
    private List<Reference> references;
    private boolean refsImmutable = false;
    
    private List<Operation> rollupOperations = null;
    /**
     * Set by the primary-reference constructor, or else by the first add; stays null until a
     * reference exists.
     */
    private OperationType type;

    /**
     * <p>
     * Standard constructor.  The given node becomes the primary reference of this operation.
     * <p>
     * 
     * @param type
     *            The operation type.
     * @param instance
     *            The primary (modified) node instance.
     */
    protected Operation(OperationType type, HierarchyObject instance) {
        references = new ArrayList<Reference>(1);
        references.add(new Reference(type, instance));
        this.type = type;
    }

    /**
     * Constructor for the case that there is no primary reference.
     */
    protected Operation() {
        // The first reference passed to add becomes the primary one and supplies the operation
        // type.
        references = new ArrayList<Reference>(1);
    }
    
    /**
     * Adds an additional reference for this operation, for aggregate operations that consist of multiple simple 
     * operations, such as a move, which consists of a Remove Child and an Add Child operation.  References cannot be added
     * once they have been read.
     * @param reference the reference to add
     */
    protected void add(Reference reference) {
        if (refsImmutable) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "attempt to add new references after reading references" });
        }
        references.add(reference);
        // Only the first reference defines the type; later auxiliary references leave it
        // unchanged.
        if (references.size() == 1) {
            type = reference.getModificationType();
        }
    }

    /**
     * Operation type of primary operation in the aggregate.
     * @return The  operation type of the aggregate operation.
     */
    public OperationType getType() {
        // Guards the no-primary constructor path, where type is null until the first add.
        if (references.size() < 1) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "attempt to read type before first reference set" });
        }
        return type;
    }

    public HierarchyObject getPrimaryObject() {
        if (references.size() < 1) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "attempt to read primary reference before first reference set" });
        }
        return references.get(0).getModifiedObjectInstance();
    }

    /**
     * First call freezes the list for good, so subclasses must add all references in their
     * constructors before anything reads them.
     */
    public List<Reference> getReferences() {
        if (!refsImmutable) {
            references = Collections.unmodifiableList(references);
            refsImmutable = true;
        }
        return references;
    }

    /**
     * Add a rollup operation to this operation
     * 
     * @param operation the operation to roll up into this one
     */
    public void addRollupOperation(Operation operation) {
        if (null == rollupOperations) {
            rollupOperations = new ArrayList<Operation>();
        }
        rollupOperations.add(operation);
    }

    /**
     * Returns a list of rollup operations or an empty list if there are none
     * 
     * @return the rollup operations
     */
    public List<Operation> getRollupOperations() {
        if (null == rollupOperations) {
            // Returns a shared immutable empty list, so callers must not add to the result when
            // there are no rollups.
            return Collections.emptyList();
        }
        // Returns the internal list itself, so changes by callers affect this operation.
        return rollupOperations;
    }

    /**
     * Two operations are equal when they are of the same class and type and refer, in the same roles, to the same
     * object instances.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        List<Reference> otherReferences = ((Operation) other).getReferences();
        if (((Operation) other).getType() != getType() || otherReferences.size() != getReferences().size()) {
            return false;
        }
        for (int i = 0; i < otherReferences.size(); i++) {
            Reference reference = getReferences().get(i);
            if (reference.getModificationType() != otherReferences.get(i).getModificationType()
                    || reference.getModifiedObjectInstance() != otherReferences.get(i).getModifiedObjectInstance()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return getType().hashCode() * 31 + System.identityHashCode(getPrimaryObject());
    }

    /**
     * <p>
     * Indexes the node (instance) as modified (or affected) by a distinct operation in the transaction.
     * </p>
     * 
     *     
     */
    public static class Reference {
        private OperationType modificationType;
        private HierarchyObject modifiedObjectInstance;

        public Reference(OperationType type, HierarchyObject instance) {
            modificationType = type;
            modifiedObjectInstance = instance;
        }

        public OperationType getModificationType() {
            return modificationType;
        }

        public HierarchyObject getModifiedObjectInstance() {
            return modifiedObjectInstance;
        }
    }

    /**
     * Enumeration for the types of operations.
     * 
     *     
     * 
     */
    public static enum OperationType {
        CREATE(OperationType.Scope.NODE_CREATE),
        VALUE_CHANGE(OperationType.Scope.NODE_MODIFY),
        NOTIFICATION_CHANGE(OperationType.Scope.NODE_MODIFY),
        SOFT_DELETE(OperationType.Scope.TREE),
        UNDELETE(OperationType.Scope.TREE),
        MOVE(OperationType.Scope.TREE),
        HARD_DELETE(OperationType.Scope.TREE),
        /**
         * Auxiliary types mark the parent side of a tree change, recorded as extra references
         * rather than as the primary one.
         */
        ADD_CHILD_AUX(OperationType.Scope.AUXILIARY),
        REMOVE_CHILD_AUX(OperationType.Scope.AUXILIARY);

        // The total size of the enum
        public static final int SIZE = OperationType.values().length;
        
        /**
         * The operation scopes.
         *
         */
        public enum Scope {
            NODE_CREATE,
            NODE_MODIFY,  // applies to both value and notification change operations
            TREE,
            AUXILIARY
        }

        private final Scope scope;

        OperationType(Scope scope) {
            this.scope = scope;
        }

        public Scope getScope() {
            return scope;
        }

        public boolean isNodeCreate() {
            return scope == Scope.NODE_CREATE;
        }

        public boolean isNodeModify() {
            return scope == Scope.NODE_MODIFY;
        }

        public boolean isTreeScope() {
            return scope == Scope.TREE;
        }

        public boolean isAuxiliaryScope() {
            return scope == Scope.AUXILIARY;
        }
    }

}
