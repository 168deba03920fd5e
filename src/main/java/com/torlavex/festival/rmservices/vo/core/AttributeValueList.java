package com.torlavex.festival.rmservices.vo.core;

import java.util.List;

/**
 * The attribute values of an object.
 */
public interface AttributeValueList {

    List<AttributeValue> getValues();

    /**
     * @return the value of the attribute with that display name, or null
     */
    AttributeValue getAttributeValue(String displayName);

    boolean isDeleted();

    /**
     * When true, the front controller also fetches and writes baseline metadata for the object.
     */
    boolean isBaselinedDocument();
}
