package com.torlavex.festival.generalservices.messaging;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * \addtogroup GeneralServices
 *
 * <h1>ManagedMessageSend</h1>
 * Builds the request message that ManagedMessagingImpl sends, on the session it sends it with.
 */
public interface ManagedMessageSend {

    /**
     * Don't rely on JMSReplyTo or JMSCorrelationID set here: sendAndReceive overwrites both after
     * this returns.
     */
    Message constructMessage(Session session) throws JMSException;
}
