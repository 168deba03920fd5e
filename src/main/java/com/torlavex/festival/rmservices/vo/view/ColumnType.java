package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.rmservices.vo.core.ValueType;

public interface ColumnType {

    /**
     * Matches Column.isMainColumn in the view definition for the same column.
     */
    boolean isMainColumn();

    ValueType getType();
}
