package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.messaging.ManagedMessageSend;
import com.torlavex.festival.generalservices.messaging.ManagedMessagingImpl;
import com.torlavex.festival.generalservices.messaging.MessagingException;
import com.torlavex.festival.generalservices.messaging.MessagingUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * The ER Server transport: each "Transaction:xml" request goes through the message broker as the UTF-8 body of a
 * bytes message, with the DocIndex and Weight properties the routes read, and the reply's text is returned. The
 * repository is named by its configured URL or by its id.
 */
class ErsConnection implements ErsConstants {

    /**
     * Null until one of the init methods runs; sendAndReceive passes it on unchecked.
     */
    private String repositoryId;

    /**
     * The user's credentials travel inside each request, so only the repository is kept.
     */
    void init(String url, String user, String password) {
        init(UrnUtils.getRepositoryFromUrl(url));
    }

    void init(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Blocks until the server replies.
     *
     * @param docIndex the routing key of the document concerned, or null
     * @throws MessagingException INVALID_MESSAGE_RECEIVED if the reply is not a bytes message
     */
    String sendAndReceive(final String request, final String docIndex, final ComputationalWeightEstimate weight) {
        Future<Message> responseMessage = ManagedMessagingImpl.getInstance().sendAndReceive(repositoryId, new ManagedMessageSend() {
            @Override
            public Message constructMessage(Session session) throws JMSException {
                BytesMessage message = session.createBytesMessage();
                message.writeBytes(request.getBytes(StandardCharsets.UTF_8));
                // DocIndex is optional and is left off when null. Weight is always set, so a null
                // weight fails inside constructMessage.
                if (null != docIndex) {
                    message.setStringProperty(HEADER_DOCINDEX, docIndex);
                }
                // The enum does not override toString, so the header carries the constant name,
                // HEAVY_WEIGHT or LIGHT_WEIGHT.
                message.setStringProperty(HEADER_WEIGHT, weight.toString());
                return message;
            }
        });
        Message message;
        try {
            // Waits without a timeout, so a reply that never comes blocks the caller.
            message = responseMessage.get();
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so it is set again here for
            // callers further up to see.
            Thread.currentThread().interrupt();
            throw new AdapterException(AdapterException.Reason.COMMUNICATION_ERROR, e);
        } catch (ExecutionException e) {
            throw new AdapterException(AdapterException.Reason.COMMUNICATION_ERROR, e);
        }
        // A null reply also fails this test and is reported as INVALID_MESSAGE_RECEIVED.
        if (!(message instanceof BytesMessage)) {
            throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED);
        }
        return MessagingUtils.getStringFromMessage((BytesMessage) message);
    }
}
