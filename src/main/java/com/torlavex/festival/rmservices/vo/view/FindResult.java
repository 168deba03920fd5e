package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The outcome of a find: whether it matched, whether it wrapped round the view, and the object found.
 */
public interface FindResult {

    boolean getMatched();

    boolean getWrapped();

    /**
     * Null when nothing matched. It is then written to the client as a JSON null.
     */
    Guid getGuid();
}
