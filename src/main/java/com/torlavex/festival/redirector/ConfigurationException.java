package com.torlavex.festival.redirector;

/**
 * Thrown when the redirector's settings cannot be read or written, or do not name a usable destination.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Used when there is no underlying exception, such as when no destination application is
     * enabled.
     */
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
