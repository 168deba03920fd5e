package com.torlavex.festival.generalservices.configuration;

import com.torlavex.concurrency.ImmutableByConvention;

import java.io.Serializable;

import net.jcip.annotations.ThreadSafe;

/**
 * Instances are shared across threads: the identity fields are final and read without a lock,
 * while the three mutable values are only touched inside synchronized(this).
 */
@ImmutableByConvention
@ThreadSafe
public class ConfigurationPropertyDescriptor<T> implements Serializable {
    public static final long serialVersionUID = 1;

    private final T defaultValue;
    /**
     * Null means "no override", so null can never be stored as an effective override; the default
     * shows through instead.
     */
    private T overrideValue;
    private T provisionalValue;

    private final String name;
    private final String description;
    private final boolean overridable;

    public ConfigurationPropertyDescriptor(String name, boolean overridable,
                                           String description, T defaultValue) {
        this.name = name;
        this.overridable = overridable;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    /**
     * @return the default value if no override has been set, otherwise
     *         return the override value.
     */
    final T getPropertyValue() {
        synchronized (this) {
            // If both are null the result is null; a null default is returned as is.
            return overrideValue == null ? defaultValue : overrideValue;
        }
    }

    /**
     * @return the value originally defined for this property
     */
    public final T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Unless null, represents a value overriding the defaultValue.
     * Clears any provisional value.
     *
     * @param overrideValue set as the value of the property type
     *        overriding any defaultValue.
     */
    final void setOverrideValue(T overrideValue) {
        synchronized (this) {
            // Setting any override, including null, discards the pending provisional value, so a
            // provisional value never outlives the override it preceded.
            setProvisionalValue(null);
            this.overrideValue = overrideValue;
        }
    }

    final T getOverrideValue() {
        synchronized (this) {
            return overrideValue;
        }
    }

    /**
     * @param provisionalValue the provisional value to hold for this property.
     */
    final void setProvisionalValue(T provisionalValue) {
        synchronized (this) {
            this.provisionalValue = provisionalValue;
        }
    }

    final T getProvisionalValue() {
        synchronized (this) {
            return provisionalValue;
        }
    }

    final void reset() {
        synchronized (this) {
            // setOverrideValue also clears the provisional value; both calls re-enter the same
            // monitor, which Java locks allow.
            setProvisionalValue(null);
            setOverrideValue(null);
        }
    }


    /**
     * @return the name used to select the property
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the description of the property
     */
    public final String getDescription() {
        return description;
    }

    /**
     * @return true if this property can be overriden
     */
    public final boolean isOverridable() {
        return overridable;
    }
}
