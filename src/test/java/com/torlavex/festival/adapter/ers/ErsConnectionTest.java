package com.torlavex.festival.adapter.ers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.adapter.ers.ErsConstants.ComputationalWeightEstimate;
import com.torlavex.festival.camel.PrimaryRouteBuilder;
import com.torlavex.festival.camel.RoutingConfig;
import com.torlavex.festival.generalservices.messaging.ManagedMessagingImpl;
import com.torlavex.festival.generalservices.messaging.MessagingException;
import com.torlavex.festival.generalservices.messaging.MessagingUtils;
import com.torlavex.festival.generalservices.messaging.TestBroker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ErsConnection's requests through the program's messaging, the broker and the primary route to a test responder on
 * the interop queue, which answers as the repository server does.
 */
public class ErsConnectionTest {

    private static CamelContext camel;
    private static Connection connection;
    private Session session;
    private MessageConsumer responder;
    private final ErsConnection ersConnection = new ErsConnection();

    @BeforeClass
    public static void startRoute() throws Exception {
        String url = TestBroker.url();
        ManagedMessagingImpl.getInstance().setConnectionFactory(new ActiveMQConnectionFactory(url));
        camel = new DefaultCamelContext();
        camel.addComponent("activemq", JmsComponent.jmsComponent(new ActiveMQConnectionFactory(url)));
        PrimaryRouteBuilder primary = new PrimaryRouteBuilder();
        primary.setConfig(new RoutingConfig());
        camel.addRoutes(primary);
        camel.start();
        connection = new ActiveMQConnectionFactory(url).createConnection();
        connection.start();
    }

    @AfterClass
    public static void stopRoute() throws Exception {
        camel.stop();
        connection.close();
    }

    @Before
    public void openResponder() throws JMSException {
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        responder = session.createConsumer(session.createQueue("TLOGIC.INTEROP"));
        ersConnection.init("ers-test");
    }

    @After
    public void closeResponder() throws JMSException {
        responder.close();
        session.close();
    }

    @Test(timeout = 30000)
    public void theReplyToARequestIsItsText() throws Exception {
        responder.setMessageListener(new MessageListener() {
            public void onMessage(Message request) {
                try {
                    reply(request, MessagingUtils.getStringFromMessage((BytesMessage) request) + "|"
                        + (request.propertyExists("DocIndex") ? request.getStringProperty("DocIndex") : "none") + "|" + request.getStringProperty("Weight"));
                } catch (JMSException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals("GetNodes:<Command v=\"\u00e9\u20ac\"/>|AB1:2|HEAVY_WEIGHT",
            ersConnection.sendAndReceive("GetNodes:<Command v=\"\u00e9\u20ac\"/>", "AB1:2", ComputationalWeightEstimate.HEAVY_WEIGHT));
        assertEquals("Ping:|none|LIGHT_WEIGHT",
            ersConnection.sendAndReceive("Ping:", null, ComputationalWeightEstimate.LIGHT_WEIGHT));
    }

    @Test(timeout = 30000)
    public void repliesReachTheirRequestsWhateverTheirOrder() throws Exception {
        final List<Message> requests = new ArrayList<Message>();
        responder.setMessageListener(new MessageListener() {
            public synchronized void onMessage(Message request) {
                requests.add(request);
                if (requests.size() == 2) {
                    try {
                        for (int i = 1; i >= 0; i--) {
                            reply(requests.get(i), "answer to " + MessagingUtils.getStringFromMessage((BytesMessage) requests.get(i)));
                        }
                    } catch (JMSException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        ExecutorService senders = Executors.newFixedThreadPool(2);
        try {
            Future<String> first = senders.submit(() -> ersConnection.sendAndReceive("Ping:1", null, ComputationalWeightEstimate.LIGHT_WEIGHT));
            Future<String> second = senders.submit(() -> ersConnection.sendAndReceive("Ping:2", null, ComputationalWeightEstimate.LIGHT_WEIGHT));
            assertEquals("answer to Ping:1", first.get());
            assertEquals("answer to Ping:2", second.get());
        } finally {
            senders.shutdown();
        }
    }

    @Test(timeout = 30000)
    public void aReplyThatIsNotABytesMessageIsRejected() throws Exception {
        responder.setMessageListener(new MessageListener() {
            public void onMessage(Message request) {
                try {
                    Message reply = session.createTextMessage("<DRX/>");
                    reply.setJMSCorrelationID(request.getJMSCorrelationID());
                    session.createProducer(request.getJMSReplyTo()).send(reply);
                } catch (JMSException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            ersConnection.sendAndReceive("Ping:", null, ComputationalWeightEstimate.LIGHT_WEIGHT);
            fail();
        } catch (MessagingException e) {
            assertEquals(MessagingException.Reason.INVALID_MESSAGE_RECEIVED, e.getReason());
        }
    }

    private void reply(Message request, String text) throws JMSException {
        BytesMessage reply = session.createBytesMessage();
        reply.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        reply.setJMSCorrelationID(request.getJMSCorrelationID());
        session.createProducer(request.getJMSReplyTo()).send(reply);
    }
}
