package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.util.List;

/**
 * What one cell of a view shows: one value, or several for the main column.
 */
public interface CellContent {

    /**
     * One value for an ordinary column, several for the main column.
     */
    List<AttributeValue> getAttributeValues();

    /**
     * @return the first value
     */
    AttributeValue getAttributeValue();

    /**
     * True when the cell holds several values. The page writer then treats it like the main column
     * and gives it no column class.
     */
    boolean hasMultiAttributes();

    int getCellWidth();

    Guid getCellGuid();

    Urn getCellUrn();

    long getObjectDataTimestamp();
}
