package com.torlavex.festival.generalservices.util;

/**
 * \addtogroup GeneralServices
 *
 * <h1>DWAShutdownAware</h1>
 * Implemented by services that hold resources to release when the web application stops.
 */
public interface DWAShutdownAware {

    /**
     * Should release what the implementer holds when the web application stops.
     */
    void shutdown();
}
