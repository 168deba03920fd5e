package com.torlavex.festival.generalservices.baseline.impl;

import java.io.Serializable;

/**
 * The index of a baseline of a document, written in hexadecimal.
 */
public final class BaselineIndexType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int index;

    /**
     * @param index the index in hexadecimal, e.g. "1F"
     */
    public BaselineIndexType(String index) {
        // Surrounding whitespace is ignored, so " 1F " gives 31. Text that is not hex, or exceeds
        // the int range, throws NumberFormatException.
        this.index = Integer.parseInt(index.trim(), 16);
    }

    public int intValue() {
        return index;
    }

    @Override
    public String toString() {
        // Lower case with no leading zeros, so "01F" prints as "1f".
        return Integer.toString(index, 16);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the parsed value, so "1F" and "01f" are equal.
        return other instanceof BaselineIndexType && ((BaselineIndexType) other).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
