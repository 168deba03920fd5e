package com.torlavex.festival.camel;

/**
 * Hands AdminProcessor the RetrieveMessageOperation for the routing configuration that Spring sets on this factory's
 * bean.
 */
public class RetrieveMessageOperationFactory {

    /**
     * Static, so the bean setter also serves the static getter. Until Spring calls it, config is
     * null.
     */
    private static RoutingConfig config;

    public static RetrieveMessageOperation getRetrieveMessageOperation() {
        return new RetrieveMessageOperation(config);
    }

    public void setConfig(RoutingConfig config) {
        RetrieveMessageOperationFactory.config = config;
    }
}
