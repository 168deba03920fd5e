package com.torlavex.festival.generalservices.messaging;

import org.apache.activemq.broker.BrokerService;

/**
 * The tests' message broker: one ActiveMQ broker for the test run, on a free loopback port.
 */
public final class TestBroker {

    private static String url;

    private TestBroker() {
    }

    /**
     * Synchronized so that tests running at the same time start only one broker. The broker is
     * never stopped and lasts for the JVM.
     */
    public static synchronized String url() throws Exception {
        if (url == null) {
            BrokerService broker = new BrokerService();
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.addConnector("tcp://127.0.0.1:0");
            broker.start();
            // Port 0 was asked for, so the connector's URI is read for the port the OS actually
            // bound.
            url = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
        }
        return url;
    }
}
