package com.torlavex.festival.camel;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pulls messages matching a dwaCorrelationID off a queue and optionally resends them to a reply
 * destination.
 */
public class RetrieveMessageOperation {

	private Log log = LogFactory.getLog(RetrieveMessageOperation.class);
	
	private final RoutingConfig config;

	RetrieveMessageOperation(RoutingConfig config){
		this.config = config;
	}
	
	public void retrieveMessageFromInteropAndForwardTo(String dwaCorrelationID, Destination forwardToDestination){
		retrieveMessageFromAndForwardTo(dwaCorrelationID, config.getInteropConnectedQueue(), forwardToDestination);
	}
    
    /**
     * Opens its own connection for each call and closes it before returning.
     */
    public void retrieveMessageFromAndForwardTo(String dwaCorrelationID, String retrieveFromDestinationName, Destination forwardToDestination) 
    {
		Connection connection = null;
		Session receivingSession = null;
		MessageConsumer consumer = null;
		try{
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(config.getBrokerUsername(), config.getBrokerPassword(), config.getBrokerUrl());
			connection = connectionFactory.createConnection();
			connection.start();
			
			// TODO[?]: reuse the pre-existing session rather than creating another one
			receivingSession = connection.createSession(config.isTomcatConnectedQueueTransacted(), config.getTomcatConnectedQueueAckMode());
			// TODO[?]: reuse the pre-existing Destination and use a selector
			Destination receivingDestination = receivingSession.createQueue(retrieveFromDestinationName + "?disableReplyTo=true&consumer.prefetchSize=0");

			// quotes in the id are doubled so they stay inside the selector literal
			String selectorString = "dwaCorrelationID = '" + (dwaCorrelationID == null ? null : dwaCorrelationID.replace("'", "''")) + "'";

			consumer = receivingSession.createConsumer(receivingDestination, selectorString);
			
			// With no totalMessages property the loop runs once and ends at the first receive
			// timeout. With it, receiving continues until totalMessages matching
			// messages have been seen.
			boolean expectingMoreMessages = true;
			boolean expectingMultipleMessages = false;
			int multipleMessageCount = 0;
			
			while(expectingMoreMessages) {
				Message message = null;
				
				// The timeout is in seconds in the config, so the default of 1 waits 1000 ms per
				// receive.
				while((message = consumer.receive(config.getRetrieveMessageTimeoutSeconds() * 1000)) != null) {
					try {
						int totalMessages = message.getIntProperty("totalMessages");
						expectingMultipleMessages = true;
						multipleMessageCount++;
						expectingMoreMessages = multipleMessageCount<totalMessages;
					} catch (Exception e) {
				    } // if the exception was thrown, we do not yet know whether we are expecting multiple messages, and if not then we are not more
					finally {
						// Each message is forwarded even when reading totalMessages failed,
						// because the forward is in finally.
						if(null != forwardToDestination) {
							forwardMessage(connection, message, forwardToDestination);
						}
					}
				}
				if(!expectingMultipleMessages)
					expectingMoreMessages = false;
			}
			if(receivingSession.getTransacted()) receivingSession.commit();
		}catch(JMSException jmse){
			log.error("error whilst retrieving message", jmse);
		}finally{
			// Each close is guarded separately, so a resource still null after an early failure
			// does not keep the others open.
			try{consumer.close();}catch (Exception ex){}
			try{receivingSession.close();}catch (Exception ex){}
			try{connection.close();}catch (Exception ex){}
		}
	}
	
    /**
     * Uses a short-lived session per message, created and closed around a single send.
     */
    private void forwardMessage(Connection connection, Message message, Destination forwardToDestination) throws JMSException{
		Session sendingSession = connection.createSession(config.isTomcatConnectedQueueTransacted(), config.getTomcatConnectedQueueAckMode());
		MessageProducer producer = sendingSession.createProducer(forwardToDestination);
		producer.send(message);
		if(sendingSession.getTransacted()) sendingSession.commit();
		producer.close();
		sendingSession.close();
	}
}
