package com.torlavex.festival.globalisation;

/**
 * The key of a localised message; enum constants implement it, and name() is the message key.
 */
public interface GlobalisationKey {

    /**
     * Matches Enum.name(), so an enum constant satisfies this without extra code.
     */
    String name();
}
