package com.torlavex.festival.camel;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs on a background thread, moving interop messages that are older than expiryPeriod and still
 * marked HasHandler=true to the tired-letter queue.
 */
public class TiredLetterSpotter implements MessageListener, ExceptionListener, Runnable {

    private Log log = LogFactory.getLog(TiredLetterSpotter.class);
    
    private Session receivingSession;
    private Destination receivingDestination;    
    /**
     * These values are in milliseconds: expiry of 60000, a receive wait of 100 and a pause of
     * 10000 between scans.
     */
    private long expiryPeriod = 1000 * 60;  // 1 minute
    private long consumptionTime = 100; // .1 Second
    private long consumptionPause = 1000 * 10; // 10 Seconds
    
    private ActiveMQConnectionFactory sendingCF;
    private Connection sendingConn;
    private Session sendingSession;
    private Destination sendingDestination;
    private MessageProducer sendingProducer;
    
    private RoutingConfig config;
    
    /**
     * config must be set before startup, because run reads it straight away.
     */
    public void startup() {
        log.debug("Starting TiredLetterSpotter Thread");        
        Thread t = new Thread(this, "TiredLetterSpotter");
        t.start();
    }
    
    public void run() {
        log.trace("Started Monitoring " + config.getInteropConnectedQueue());
        while (true) {
            Connection connection = null;
            try {
                // The sending session is made once and reused for every scan until an error occurs;
                // only the receiving side is rebuilt on each pass.
                setupSendingSession();
                while (true) {
                    log.trace("Looking for tired letters...");
                    ActiveMQConnectionFactory connectionFactory =
                        new ActiveMQConnectionFactory(config.getBrokerUsername(), config.getBrokerPassword(), config.getBrokerUrl());            
                    connection = connectionFactory.createConnection();
                    connection.setExceptionListener(this);
                    connection.start();
            
                    // TODO: reuse the pre-existing session rather than creating another one
                    receivingSession =
                        connection.createSession(config.isInteropConnectedQueueTransacted(), config.getInteropConnectedQueueAckMode());
                    // TODO: reuse the pre-existing Destination and use a selector
                    receivingDestination = receivingSession.createQueue(
                        config.getInteropConnectedQueue() + "?disableReplyTo=true&consumer.prefetchSize=0");

                    MessageConsumer consumer = null;

                    // Now we have a queue, search for a tiredletter
                    // i.e. a message that is older than the expiryPeriod,
                    // but still has a handler (HasHandler==true)
                    String selectorString =
                        "HasHandler = 'true' and JMSTimestamp<" + (System.currentTimeMillis() - expiryPeriod);
                    log.debug("Message selector is " + selectorString);
                    consumer = receivingSession.createConsumer(receivingDestination, selectorString);                  

                    int counter = 0;
                    Message message = null;
                    // The loop ends at the first 100 ms receive that gets nothing, so a scan stops
                    // once no more messages match.
                    while ((message = consumer.receive(consumptionTime)) != null) {
                        onMessage(message);
                        counter++;
                    }
                    consumer.close();
                    receivingSession.close();
                    connection.close();

                    // Sleep before scanning again.
                    pause();
                }
            } catch (Exception e) {
                log.error("Encountered an error: " + e);
                closeQuietly(connection);
                closeQuietly(sendingConn);
                pause();
            }
        }
    }

    private void pause() {
        try {
            Thread.sleep(consumptionPause);
        } catch (InterruptedException ie) {
         // Ignore interruptions and carry on scanning
        }
    }

    private void closeQuietly(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (JMSException ignored) {
                // Already unusable; nothing more to do
            }
        }
    }
    
    /**
     * Sends the message on before the receive is committed or acknowledged, so a failed send
     * leaves it on the interop queue instead of losing it.
     */
    public void onMessage(Message message) {
        try {
            log.warn("Tired Letter: " + message.getJMSMessageID() + " for doc " + message.getStringProperty("DocIndex"));
            log.debug(message.toString());
            sendingProducer.send(message);
            if (config.isTiredLetterQueueTransacted()) {
                sendingSession.commit();
            }

            // The receiving session was created with the interop queue's transacted and ack
            // settings, which these checks read.
            if (config.isInteropConnectedQueueTransacted()) {
                receivingSession.commit();
            } else if (config.getInteropConnectedQueueAckMode() == Session.CLIENT_ACKNOWLEDGE) {
                message.acknowledge();
            } 
        } catch (JMSException e) {
            log.error("Encountered an error: " + e);
        }
    }

    public synchronized void onException(JMSException ex) {
        log.error("Encountered an error: " + ex);
    }
    
    private void setupSendingSession() throws JMSException {
        sendingCF =
            new ActiveMQConnectionFactory(config.getBrokerUsername(), config.getBrokerPassword(), config.getBrokerUrl());
        sendingConn = sendingCF.createConnection();
        sendingConn.setExceptionListener(this);
        sendingConn.start();
        sendingSession =
            sendingConn.createSession(config.isTiredLetterQueueTransacted(),config.getTiredLetterQueueAckMode());
        // TODO: reuse the pre-existing Destination
        sendingDestination = sendingSession.createQueue(config.getTiredLetterQueue() + "?disableReplyTo=true");    
        sendingProducer = sendingSession.createProducer(sendingDestination);
        // Tired letters are sent non-persistently
        sendingProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    }
    
    public RoutingConfig getConfig() {
        return config;
    }
    
    public void setConfig(RoutingConfig config) {
        this.config = config;
    }
    
    public long getConsumptionPause() {
        return consumptionPause;
    }
    
    public void setConsumptionPause(long consumptionPause) {
        this.consumptionPause = consumptionPause;
    }
    
    public long getConsumptionTime() {
        return consumptionTime;
    }
    
    public void setConsumptionTime(long consumptionTime) {
        this.consumptionTime = consumptionTime;
    }
    
    public long getExpiryPeriod() {
        return expiryPeriod;
    }
    
    public void setExpiryPeriod(long expiryPeriod) {
        this.expiryPeriod = expiryPeriod;
    }
}
