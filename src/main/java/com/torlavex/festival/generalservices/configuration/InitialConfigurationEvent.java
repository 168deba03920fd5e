package com.torlavex.festival.generalservices.configuration;

import org.springframework.context.ApplicationEvent;

/**
 * \addtogroup GeneralServices
 *
 * <h1>InitialConfigurationEvent</h1>
 * Published once the configuration is loaded and the application context is up; services read their settings
 * when it arrives.
 */
public class InitialConfigurationEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The source is the configuration itself, so listeners can read their settings through
     * getSource().
     */
    public InitialConfigurationEvent(Configuration source) {
        super(source);
    }
}
