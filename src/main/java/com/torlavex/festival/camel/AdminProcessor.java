/*
 * Parses admin command messages whose text body is in Java properties format, then dispatches on
 * the command property. Handler and table commands change or log the shared RoutingTable. The
 * retrievemessage command pulls messages with a given dwaCorrelationID off the interop queue and
 * sends them to the command message's reply-to destination. Parse failures and any exception from
 * a command are logged rather than rethrown, so a bad command never fails the route.
 */
package com.torlavex.festival.camel;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.jms.Destination;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.component.jms.JmsExchange;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminProcessor implements Processor {

    private static Log log = LogFactory.getLog(AdminProcessor.class);
    
    // singleton instance
    private static AdminProcessor _cmdProcessor = new AdminProcessor();
    
    /**
     * Returns the instance built when the class loads, which AdminRouteBuilder registers as its
     * route's processor.
     */
    public static AdminProcessor getInstance() {
        return _cmdProcessor;
    }
    
    public void process(Exchange e) {
        Message msg = e.getIn();
        String msgText = msg.getBody(String.class);
        // Properties.load reads key=value lines. For example, a body with command=addhandler and
        // doc=abc on two lines yields both properties.
        byte[] bytes = msgText.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        Properties props = new Properties();
        try {
            props.load(bais);
        } catch (Exception ex) {
            log.error("Got an exception reading properties from message: " + ex);
            return;
        }
        try {
            // A message with no command property gives null, which matches no branch and is logged
            // as unrecognised.
            String command = props.getProperty("command");
            log.debug("Command received " + command);
            if ("addhandler".equals(command)) {
                addHandler(props);
            } else if ("drophandler".equals(command)) {
                dropHandler(props);
            } else if  ("flushdoc".equals(command)) {
                flushDoc(props);
            } else if  ("flushtable".equals(command)) {
                flushTable(props);
            } else if ("showtable".equals(command)) {
                showTable(props);
            } else if ("retrievemessage".equals(command)) {
            	// The reply-to address is taken from the underlying JMS message, so the exchange
            	// is cast to JmsExchange; a non-JMS exchange raises ClassCastException, which the
            	// catch below logs.
            	JmsExchange jmsExchange = (JmsExchange) e;
				javax.jms.Message jmsMessage = jmsExchange.getInMessage();
            	Destination replyToDestination = jmsMessage.getJMSReplyTo();
            	retrieveMessage(props,replyToDestination);
            } else {
                log.error("Unrecognised command being ignored: " + command);
            }
        } catch (Exception ex) {
            log.error("Got an exception executing command: " + ex);
        }
    }
    
    private void addHandler(Properties props) {
        String guid = props.getProperty("doc");
        RoutingTable.addHandler(guid);
    }
    
    private void dropHandler(Properties props) {
        String guid = props.getProperty("doc");
        RoutingTable.dropRoute(guid);
    }
    
    private void flushDoc(Properties props) {
        String guid = props.getProperty("doc");
        RoutingTable.flushRoute(guid);
    }
    
    private void flushTable(Properties props) {
        RoutingTable.flushTable();
    }
    
    private void showTable(Properties props) {
        RoutingTable.logTable();
    }
    
    /**
     * When the command message had no reply-to, forwardToDestination is null and
     * RetrieveMessageOperation receives the matching messages without forwarding them.
     */
    private void retrieveMessage(Properties props, Destination forwardToDestination){
    	RetrieveMessageOperation retrieveMessageOperation = RetrieveMessageOperationFactory.getRetrieveMessageOperation();
        String enrouteTo = props.getProperty("destination");
        // Any other destination value, or none at all, makes this a silent no-op.
        if ("interop".equals(enrouteTo)) {
        	retrieveMessageOperation.retrieveMessageFromInteropAndForwardTo(props.getProperty("dwaCorrelationID"), forwardToDestination);
        }
    }
}
