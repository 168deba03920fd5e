/*
 * Holds the queue names, broker connection settings, session modes and retrieve timeout shared by
 * the route builders, TiredLetterSpotter and RetrieveMessageOperation. Each value has a default,
 * so only overrides need setting. Setters do no checking, and values are read when routes are
 * configured or when those classes open sessions.
 */
package com.torlavex.festival.camel;

import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;

public class RoutingConfig {

    /**
     * AdminRouteBuilder reads commands from routingCommandQueue, and PrimaryRouteBuilder moves
     * messages from tomcatConnectedQueue to interopConnectedQueue. TiredLetterSpotter scans
     * interopConnectedQueue and sends matches to tiredLetterQueue, and RetrieveMessageOperation
     * pulls from interopConnectedQueue.
     */
    private String routingCommandQueue = "TLOGIC.ADMIN";
    private String tomcatConnectedQueue = "TLOGIC.REQUEST";
    private String interopConnectedQueue = "TLOGIC.INTEROP";
    private String tiredLetterQueue = "TLOGIC.TIREDLETTER";
    
    /**
     * When a flag is true, sessions created with it commit explicitly and JMS ignores the paired
     * acknowledge mode. RetrieveMessageOperation opens its sessions with the tomcat flag and mode;
     * TiredLetterSpotter uses the interop and tired letter ones.
     */
    private boolean tiredLetterQueueTransacted = false;
    private boolean tomcatConnectedQueueTransacted = false;
    private boolean interopConnectedQueueTransacted = false;
    
    /**
     * Defaults to ActiveMQ's default credentials, used for every connection these classes open.
     */
    private String brokerUsername = ActiveMQConnection.DEFAULT_USER;
    private String brokerPassword = ActiveMQConnection.DEFAULT_PASSWORD;
    /**
     * The vm transport connects to a broker inside the same process, so by default no network
     * broker is needed.
     */
    private String brokerUrl = "vm://localhost";

    // Default Acknowledgement mode is auto all around
    private int tomcatConnectedQueueAckMode = Session.AUTO_ACKNOWLEDGE;
    private int tiredLetterQueueAckMode = Session.AUTO_ACKNOWLEDGE;
	/**
	 * TiredLetterSpotter acknowledges each forwarded message itself only when this is
	 * CLIENT_ACKNOWLEDGE and the interop queue is not transacted.
	 */
	private int interopConnectedQueueAckMode = Session.AUTO_ACKNOWLEDGE;

	/**
	 * RetrieveMessageOperation multiplies this by 1000 for each receive wait; the default of 1
	 * gives 1000 ms.
	 */
	private long retrieveMessageTimeoutSeconds = 1;

    public String getBrokerPassword() {
        return brokerPassword;
    }

    public void setBrokerPassword(String brokerPassword) {
        this.brokerPassword = brokerPassword;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public String getBrokerUsername() {
        return brokerUsername;
    }

    public void setBrokerUsername(String brokerUsername) {
        this.brokerUsername = brokerUsername;
    }

    public String getInteropConnectedQueue() {
        return interopConnectedQueue;
    }

    public void setInteropConnectedQueue(String interopConnectedQueue) {
        this.interopConnectedQueue = interopConnectedQueue;
    }

    public String getRoutingCommandQueue() {
        return routingCommandQueue;
    }

    public void setRoutingCommandQueue(String routingCommandQueue) {
        this.routingCommandQueue = routingCommandQueue;
    }

    public String getTiredLetterQueue() {
        return tiredLetterQueue;
    }

    public void setTiredLetterQueue(String tiredLetterQueue) {
        this.tiredLetterQueue = tiredLetterQueue;
    }

    public int getTiredLetterQueueAckMode() {
        return tiredLetterQueueAckMode;
    }

    public void setTiredLetterQueueAckMode(int tiredLetterQueueAckMode) {
        this.tiredLetterQueueAckMode = tiredLetterQueueAckMode;
    }

    public boolean isTiredLetterQueueTransacted() {
        return tiredLetterQueueTransacted;
    }

    public void setTiredLetterQueueTransacted(boolean tiredLetterQueueTransacted) {
        this.tiredLetterQueueTransacted = tiredLetterQueueTransacted;
    }

    public String getTomcatConnectedQueue() {
        return tomcatConnectedQueue;
    }

    public void setTomcatConnectedQueue(String tomcatConnectedQueue) {
        this.tomcatConnectedQueue = tomcatConnectedQueue;
    }

    public int getTomcatConnectedQueueAckMode() {
        return tomcatConnectedQueueAckMode;
    }

    public void setTomcatConnectedQueueAckMode(int tomcatConnectedQueueAckMode) {
        this.tomcatConnectedQueueAckMode = tomcatConnectedQueueAckMode;
    }

    public boolean isTomcatConnectedQueueTransacted() {
        return tomcatConnectedQueueTransacted;
    }

    public void setTomcatConnectedQueueTransacted(boolean tomcatConnectedQueueTransacted) {
        this.tomcatConnectedQueueTransacted = tomcatConnectedQueueTransacted;
    }

	public boolean isInteropConnectedQueueTransacted() {
		return interopConnectedQueueTransacted;
	}

	public void setInteropConnectedQueueTransacted(
			boolean interopConnectedQueueTransacted) {
		this.interopConnectedQueueTransacted = interopConnectedQueueTransacted;
	}

	public int getInteropConnectedQueueAckMode() {
		return interopConnectedQueueAckMode;
	}

	public void setInteropConnectedQueueAckMode(int interopConnectedQueueAckMode) {
		this.interopConnectedQueueAckMode = interopConnectedQueueAckMode;
	}

	/**
	 * A value of 0 makes each receive wait indefinitely, since JMS treats a zero timeout as never
	 * expiring.
	 */
	public void setRetrieveMessageTimeoutSeconds(long retrieveMessageTimeoutSeconds) {
		this.retrieveMessageTimeoutSeconds = retrieveMessageTimeoutSeconds;
	}

	public long getRetrieveMessageTimeoutSeconds() {
		return retrieveMessageTimeoutSeconds;
	}	
}
