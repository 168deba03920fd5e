/*
 * Holds an object's attribute values read-only, together with its deleted and baselined flags.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The attribute values of an object, with whether it is deleted and whether it lies in a baseline.
 */
@Immutable
public class AttributeValueListImpl implements AttributeValueList {

    private final List<AttributeValue> values;
    private final boolean deleted;
    private final boolean baselinedDocument;

    public AttributeValueListImpl(List<AttributeValue> values, boolean deleted, boolean baselinedDocument) {
        // A read-only view, not a copy, so changes the caller later makes to the passed list show
        // through it.
        this.values = Collections.unmodifiableList(values);
        this.deleted = deleted;
        this.baselinedDocument = baselinedDocument;
    }

    public List<AttributeValue> getValues() {
        return values;
    }

    /**
     * Searches in list order and returns the first value whose display name equals the argument,
     * or null when none does; a null argument throws NullPointerException when the list is not
     * empty.
     */
    public AttributeValue getAttributeValue(String displayName) {
        for (AttributeValue value : values) {
            if (displayName.equals(value.getDisplayName())) {
                return value;
            }
        }
        return null;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isBaselinedDocument() {
        return baselinedDocument;
    }
}
