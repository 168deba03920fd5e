/*
 * Builds one route that feeds every message from the configured admin command queue on the
 * ActiveMQ broker into the shared AdminProcessor.
 */
package com.torlavex.festival.camel;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminRouteBuilder extends RouteBuilder {

    private Log log = LogFactory.getLog(AdminRouteBuilder.class);
    
    // All the queues are connected to the same broker.
    private static final String endpointType = "activemq:";

    private RoutingConfig config;
    
    public void configure() {
        log.info("Configuring Festival Router 1.0");
        // setConfig must be called before Camel calls configure. With the default config this
        // listens on activemq:TLOGIC.ADMIN.
        from(endpointType + config.getRoutingCommandQueue()).process(AdminProcessor.getInstance());
        log.info("Finished configuring Festival Router");
    }

    public RoutingConfig getConfig() {
        return config;
    }

    public void setConfig(RoutingConfig config) {
        this.config = config;
    }
}
