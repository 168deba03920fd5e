package com.torlavex.festival.generalservices.messaging;

import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>MessagingUtils</h1>
 * Reads the text that the repository servers send as the UTF-8 body of a bytes message.
 */
public final class MessagingUtils {

    private MessagingUtils() {
    }

    /**
     * @throws MessagingException INVALID_MESSAGE_RECEIVED if the body can't be read
     */
    public static String getStringFromMessage(BytesMessage message) {
        try {
            // reset puts the body at its start in read-only mode, so a message that was already
            // read is still read in full.
            message.reset();
            // The length is a long; a body must fit in an int-sized array.
            byte[] body = new byte[(int) message.getBodyLength()];
            message.readBytes(body);
            // Malformed UTF-8 bytes become replacement characters rather than an error.
            return new String(body, StandardCharsets.UTF_8);
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED, e);
        }
    }
}
