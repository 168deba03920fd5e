package com.torlavex.festival.camel;

import org.apache.camel.Expression;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TiredRouteBuilder extends RouteBuilder {
    private Log log = LogFactory.getLog(TiredRouteBuilder.class);
    private static Expression justSayFalseExpression = new JustSayFalseExpression();
	private static final String endpointType = "activemq:";
	private RoutingConfig config;

    
	public void configure() {
		log.info("Configuring Festival Router 1.0");


		// Consumes the tired-letter queue and forwards each message to the interop-connected queue
		// with HasHandler set from a shared expression; disableReplyTo stops Camel from treating
		// JMSReplyTo as request-reply on either endpoint; explicitQosEnabled keeps JMSReplyTo on the
		// forwarded message, as on the primary route.
		from(endpointType + config.getTiredLetterQueue() + "?disableReplyTo=true")
		.setHeader("HasHandler", justSayFalseExpression)
		.to(endpointType + config.getInteropConnectedQueue() + "?disableReplyTo=true&explicitQosEnabled=true");

		log.info("Finished configuring Festival Router");

	}

	public RoutingConfig getConfig() {
		return config;
	}

	/**
	 * Must be called before configure(), which dereferences config for both queue names.
	 */
	public void setConfig(RoutingConfig config) {
		this.config = config;
	}
}
