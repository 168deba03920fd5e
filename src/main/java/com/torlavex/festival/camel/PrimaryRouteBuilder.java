package com.torlavex.festival.camel;

import org.apache.camel.Expression;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies request-queue messages to the interop queue, stamping the HasHandler and IsDocument
 * headers on the way.
 */
public class PrimaryRouteBuilder extends RouteBuilder {

    private Log log = LogFactory.getLog(PrimaryRouteBuilder.class);
    
    private static Expression hasHandlerExpression = new HasHandlerExpression();
    private static Expression isDocBasedExpression = new IsDocumentBasedExpression();
    // All the queues are connected to the same broker.
    private static final String endpointType = "activemq:";

    private RoutingConfig config;
    
    public void configure() {
        log.info("Configuring Festival Router 1.0");
        // disableReplyTo on both ends makes this one-way, so the route neither waits for nor sends
        // replies. explicitQosEnabled keeps the sender's JMSReplyTo on the forwarded message (Camel
        // drops it from a one-way send otherwise), so the repository server can answer the sender.
        from(endpointType + config.getTomcatConnectedQueue() + "?disableReplyTo=true")
            .setHeader("HasHandler", hasHandlerExpression)
            .setHeader("IsDocument", isDocBasedExpression)
            .to(endpointType + config.getInteropConnectedQueue() + "?disableReplyTo=true&explicitQosEnabled=true");
        log.info("Finished configuring Festival Router");
    }

    public RoutingConfig getConfig() {
        return config;
    }

    public void setConfig(RoutingConfig config) {
        this.config = config;
    }
}
