/*
 * Captures one attribute value change on a single node: the node is the primary VALUE_CHANGE
 * reference, and the attribute is stored as a global definition guid next to the new value.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Operation for the modification of an attribute value
 *    
 */
public class ModifyAttributeValueOperation extends Operation {
    private final Guid modifiedAttribute;
    private final DrmlValue newValue;

    public ModifyAttributeValueOperation(HierarchyObject obj, AttributeDefinition attrDefn, DrmlValue value) {
        super.add(new Reference(OperationType.VALUE_CHANGE, obj));
        // Always records the guid of the global attribute definition
        modifiedAttribute = attrDefn.isGlobal() ? attrDefn.getGuid() : attrDefn.getGlobalDefinition().getGuid();
        // The value is kept exactly as passed, with no null check.
        newValue = value;
    }

    public Guid getAttributeDefinitionGuid() {
        return modifiedAttribute;
    }

    public DrmlValue getNewValue() {
        return newValue;
    }

}
