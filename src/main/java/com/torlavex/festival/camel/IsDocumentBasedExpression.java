/*
 * Computes the IsDocument header as the string true when the message carries a DocIndex header
 * with any non-null value, and false otherwise, without consulting RoutingTable.
 */
package com.torlavex.festival.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.camel.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsDocumentBasedExpression implements Expression {

    private Log log = LogFactory.getLog(IsDocumentBasedExpression.class);

    public Object evaluate(Exchange exch) {
        Message msg = exch.getIn();
        // Yuck, have to cast here because the framework
        // does not use generics.
        String key = (String) msg.getHeader("DocIndex");
        boolean isDocBased;           
        if (key == null) {
            isDocBased = false;
        } else {
            isDocBased = true;
        }
        log.debug("Message " + msg.getMessageId() + " IsDocument=" + isDocBased);
        // Returned as a String, the same form HasHandlerExpression uses.
        return "" + isDocBased;
    }
}
