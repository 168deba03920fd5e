package com.torlavex.festival.generalservices.authentication;

import java.io.Serializable;

/**
 * \addtogroup GeneralServices
 *
 * <h1>SessionFactory</h1>
 * Makes Sessions; a session may be opened with parameters, which a suspended session keeps.
 */
public interface SessionFactory {

    /**
     * A parameter a session is opened with.
     */
    interface SessionParameter extends Serializable {
    }
}
