/*
 * Computes the HasHandler header as the string true or false. It is true only when the message's
 * DocIndex header names a document whose RoutingTable handler count is above zero.
 */
package com.torlavex.festival.camel;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.camel.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HasHandlerExpression implements Expression {

    private Log log = LogFactory.getLog(HasHandlerExpression.class);

    public Object evaluate(Exchange exch) {
        Message msg = exch.getIn();
        try {
            // Yuck, have to cast here because the framework
            // does not use generics.
            String key = (String) msg.getHeader("DocIndex");
            // Dumping the body and every header is costly, so it runs only when debug logging is
            // on.
            if (log.isDebugEnabled()) {
                String msgId = msg.getMessageId();
                log.debug("Analysing Message " + msgId + " for doc " + key);
                Object body = msg.getBody();
                log.debug("Message Contents for " + msgId + ": " + body);
                Map<String,Object> headers = msg.getHeaders();
                for (String s : headers.keySet()) {
                    log.debug("Message Header for " + msgId + ": " + s + " == " + headers.get(s));                
                }
            }
            boolean hasHandler;           
            // A message without DocIndex is not document based and so never has a handler.
            if (key == null) {
                hasHandler = false;
            } else {
                Integer handlerCount = RoutingTable.getHandlerCount(key);
                log.debug("Handler count for Message " + msg.getMessageId() + " is " + handlerCount);
                // getHandlerCount returns null for an unknown document. For example, a count of 2
                // gives true, while no entry gives false.
                hasHandler = ((handlerCount != null) && (handlerCount.intValue() > 0));
            }
            log.debug("Message " + msg.getMessageId() + " HasHandler=" + hasHandler);
            return "" + hasHandler;
        } catch (Exception e) {
            // Any failure, such as a DocIndex header that is not a String, falls through to false.
            log.error("Failure computing HasHandler for message " + msg + "\n" + e);
        }
        return "false";
    }
}
