package com.torlavex.festival.rmservices.impl;

/**
 * An applied view id that can be restored from the state part of its serialised form; implementations have a
 * public no-argument constructor.
 */
public interface ViewIdRestorer {

    /**
     * Receives only the state part of the serialised form, not the whole id.
     */
    void setState(String state);
}
