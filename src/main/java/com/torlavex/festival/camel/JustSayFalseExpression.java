/*
 * Evaluates to the string false and, as a side effect, lowers the message's DocIndex document's
 * RoutingTable count by one; a missing DocIndex changes nothing.
 */
package com.torlavex.festival.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JustSayFalseExpression implements Expression {

    private Log log = LogFactory.getLog(JustSayFalseExpression.class);

    public Object evaluate(Exchange exch) {
        log.debug("JustSayFalse: " + exch.getIn().getMessageId());
        String docGuid = (String) exch.getIn().getHeader("DocIndex");
        RoutingTable.dropRoute(docGuid);
        return "false";
    }
}
