package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * An item of the repository's tree.
 */
public interface Node {

    /**
     * The kinds of item; the name is sent to the client as the item's type.
     */
    enum Type {
        /**
         * The constant name is written as moduleType in tree replies, so renaming a constant
         * changes what the client receives.
         */
        DATABASE, FOLDER, PROJECT, DOCUMENT, BASELINE_ENTRY, INFORMATION_OBJECT, UNKNOWN
    }

    Guid getGuid();

    Type getType();
}
