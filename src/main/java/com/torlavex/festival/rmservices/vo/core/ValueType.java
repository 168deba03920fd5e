package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;

/**
 * The type of an attribute value: its fundamental type and the constraints on it.
 */
public interface ValueType {

    enum FundamentalType {
        /**
         * ENUMERATION, DATETIME, INTEGER and DECIMAL get their own column class. The others fall
         * back to the general class.
         */
        TEXT, STRING, INTEGER, DECIMAL, DATE, DATETIME, ENUMERATION, USERNAME, OTHER
    }

    FundamentalType getFundamentalType();

    boolean isPrivate();

    boolean isSystemDefined();

    boolean isSystemMaintained();

    ValueTypeImpl.Constraint<?>[] getConstraints();
}
