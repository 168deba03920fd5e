/*
 * Describes an attribute's value type: its fundamental type, three flags, and an array of
 * constraints, each either an enumeration's allowed values or a minimum and maximum. The
 * constraints array is copied on the way in and on the way out, and the enumeration values are
 * copied into a read-only sorted map.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The type of an attribute value, with the constraints on its values.
 */
@Immutable
@ThreadSafe
public class ValueTypeImpl implements ValueType {

    private final FundamentalType fundamentalType;
    private final boolean isPrivate;
    private final boolean isSystemDefined;
    private final boolean isSystemMaintained;
    private final Constraint<?>[] constraints;

    public ValueTypeImpl(FundamentalType fundamentalType, boolean isPrivate, boolean isSystemDefined,
            boolean isSystemMaintained, Constraint<?>... constraints) {
        this.fundamentalType = fundamentalType;
        this.isPrivate = isPrivate;
        this.isSystemDefined = isSystemDefined;
        this.isSystemMaintained = isSystemMaintained;
        // Because of the copy, a caller that changes its array afterwards cannot alter this type;
        // when no constraints are given, varargs supplies an empty array.
        this.constraints = constraints.clone();
    }

    public FundamentalType getFundamentalType() {
        return fundamentalType;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isSystemDefined() {
        return isSystemDefined;
    }

    public boolean isSystemMaintained() {
        return isSystemMaintained;
    }

    public Constraint<?>[] getConstraints() {
        // A fresh shallow copy on each call, so callers may change the array but share the
        // constraint objects.
        return constraints.clone();
    }

    /**
     * A constraint on the values of a type, of values of type T.
     */
    public interface Constraint<T> {
    }

    /**
     * The values an enumeration may take, by their index, and whether a value may hold several of them.
     */
    @Immutable
    public static class EnumerationConstraint implements Constraint<String> {

        private final SortedMap<Integer, String> enumerationValues;
        private final boolean multiValue;

        public EnumerationConstraint(SortedMap<Integer, String> enumerationValues, boolean multiValue) {
            // Copied into a new TreeMap before wrapping, so the values stay ordered by index and
            // the caller's map can change without affecting this constraint.
            this.enumerationValues = Collections.unmodifiableSortedMap(new TreeMap<Integer, String>(enumerationValues));
            this.multiValue = multiValue;
        }

        public SortedMap<Integer, String> getEnumerationValues() {
            return enumerationValues;
        }

        public boolean isMultiValue() {
            return multiValue;
        }
    }

    /**
     * The least and greatest values allowed.
     */
    @Immutable
    public static class MinMaxConstraint<T> implements Constraint<T> {

        private final T minimumValue;
        private final T maximumValue;

        public MinMaxConstraint(T minimumValue, T maximumValue) {
            this.minimumValue = minimumValue;
            // Both bounds are stored as given; no ordering between them is checked here.
            this.maximumValue = maximumValue;
        }

        public T getMinimumValue() {
            return minimumValue;
        }

        public T getMaximumValue() {
            return maximumValue;
        }
    }
}
