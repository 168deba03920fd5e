package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * \addtogroup GeneralServices
 *
 * <h1>ManagedMessagingImpl</h1>
 * Request/reply with the repository servers through the message broker. Each request goes to the request queue
 * with this web server's reply queue as its JMSReplyTo and a new JMSCorrelationID; the reply carrying that
 * correlation id completes the request's Future. The broker's connection factory is set from the Spring context.
 */
public final class ManagedMessagingImpl implements MessageListener {

    private static final String REQUEST_QUEUE = "TLOGIC.REQUEST";

    /**
     * The one instance; Spring sets the connection factory on it.
     */
    private static final ManagedMessagingImpl instance = new ManagedMessagingImpl();

    private final Map<String, CompletableFuture<Message>> pendingReplies =
        new ConcurrentHashMap<String, CompletableFuture<Message>>();
    private ConnectionFactory connectionFactory;
    private Connection connection;
    private Destination replyQueue;

    public static ManagedMessagingImpl getInstance() {
        return instance;
    }

    private ManagedMessagingImpl() {
    }

    /**
     * This must be set before the first send, since getConnection uses it.
     */
    public synchronized void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Sends the message the sender builds to the request queue.
     *
     * @return the reply, once the repository server has sent it
     * @throws MessagingException SEND_FAILED if the broker can't be reached or the message not sent
     */
    public Future<Message> sendAndReceive(String repositoryId, ManagedMessageSend sender) {
        // A fresh random id per request, so a reply can't match another request.
        String correlationId = UUID.randomUUID().toString();
        CompletableFuture<Message> reply = new CompletableFuture<Message>();
        // The future is registered before sending, so a reply that arrives at once still finds it.
        pendingReplies.put(correlationId, reply);
        try {
            Session session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                Message request = sender.constructMessage(session);
                request.setJMSReplyTo(replyQueue);
                request.setJMSCorrelationID(correlationId);
                MessageProducer producer = session.createProducer(session.createQueue(REQUEST_QUEUE));
                producer.send(request);
                LogSystem.debug(ManagedMessagingImpl.class, "Request {0} sent for repository {1}", correlationId,
                    repositoryId);
            } finally {
                // Only the session is closed. The connection and the reply consumer stay open for
                // all requests.
                session.close();
            }
        } catch (JMSException e) {
            // A failed send leaves no entry waiting for a reply.
            pendingReplies.remove(correlationId);
            throw new MessagingException(MessagingException.Reason.SEND_FAILED, e, repositoryId);
        }
        // If no reply comes, the future never completes and its entry stays in pendingReplies, so
        // wait on it with a timeout.
        return reply;
    }

    /**
     * Receives the replies on the reply queue.
     */
    public void onMessage(Message message) {
        try {
            // Removing the entry means a second reply with the same id is logged, not completed
            // twice.
            CompletableFuture<Message> reply = pendingReplies.remove(message.getJMSCorrelationID());
            if (reply == null) {
                LogSystem.warn(ManagedMessagingImpl.class, "Reply {0} matches no request", message.getJMSCorrelationID());
            } else {
                reply.complete(message);
            }
        } catch (JMSException e) {
            LogSystem.error(ManagedMessagingImpl.class, "Unreadable reply dropped", e);
        }
    }

    /**
     * Connects on first use, with a temporary queue for the replies.
     */
    private synchronized Connection getConnection() throws JMSException {
        // Synchronized, so concurrent first sends create a single connection and reply queue.
        if (connection == null) {
            Connection newConnection = connectionFactory.createConnection();
            Session session = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A temporary queue lives as long as its connection, so it must outlive this method's
            // session.
            replyQueue = session.createTemporaryQueue();
            session.createConsumer(replyQueue).setMessageListener(this);
            // Started only after the listener is set, so no reply is delivered before there is a
            // listener for it.
            newConnection.start();
            // Assigned only after setup succeeds, so a failure leaves it null and the next call
            // tries again.
            connection = newConnection;
        }
        return connection;
    }
}
