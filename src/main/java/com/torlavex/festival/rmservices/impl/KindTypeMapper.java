package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.rmservices.vo.core.Node;

/**
 * Maps the data model's kinds onto the node types the services show.
 */
public final class KindTypeMapper {

    private KindTypeMapper() {
    }

    /**
     * Containers keep their name, a baseline is a baseline entry, every kind of object is an information object,
     * and anything else is unknown.
     */
    public static Node.Type getVOKind(Kind.KindType kindType) {
        // Null is checked first because a switch on a null enum throws NullPointerException.
        if (kindType == null) {
            return Node.Type.UNKNOWN;
        }
        switch (kindType) {
        case DATABASE:
            return Node.Type.DATABASE;
        case FOLDER:
            return Node.Type.FOLDER;
        case PROJECT:
            return Node.Type.PROJECT;
        case DOCUMENT:
            return Node.Type.DOCUMENT;
        case BASELINE:
            return Node.Type.BASELINE_ENTRY;
        case INFORMATION_OBJECT:
        case REQUIREMENT:
        case HEADING:
        case BACKGROUND:
            return Node.Type.INFORMATION_OBJECT;
        // Kinds not listed above show as UNKNOWN until they are mapped here.
        default:
            return Node.Type.UNKNOWN;
        }
    }
}
