/*
 * Runs the three route builders in a Camel context on a test broker, with one shared RoutingConfig
 * so the routes and the test's helpers use the same queue names. Tests talk to the routes only
 * through a plain JMS connection. They put requests, admin commands and held interop messages on
 * the configured queues, then read what the routes produce, using correlation-id selectors and
 * timed receives, since the routes work asynchronously. RoutingTable is static state shared with
 * the routes, so it is flushed before each test. The admin and retrieval tests also depend on
 * commands being handled in the order they are sent.
 */
package com.torlavex.festival.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.festival.generalservices.messaging.TestBroker;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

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
 * The routes, the admin commands and the tired-letter spotter, wired as /dwa's Spring context wires
 * them, on a real broker.
 */
public class MessageRoutesTest {

    /**
     * Static, because the context is built once for the class and every test reads queue names
     * from it.
     */
    private static RoutingConfig config;
    private static CamelContext camel;
    private static Connection connection;
    private Session session;

    @BeforeClass
    public static void startRoutes() throws Exception {
        String url = TestBroker.url();
        config = new RoutingConfig();
        config.setBrokerUrl(url);
        // The factory instance is not kept; only the setConfig call matters here.
        new RetrieveMessageOperationFactory().setConfig(config);
        camel = new DefaultCamelContext();
        // Camel gets its own connection factory on the same URL, separate from the one behind the
        // test's connection.
        camel.addComponent("activemq", JmsComponent.jmsComponent(new ActiveMQConnectionFactory(url)));
        PrimaryRouteBuilder primary = new PrimaryRouteBuilder();
        primary.setConfig(config);
        camel.addRoutes(primary);
        TiredRouteBuilder tired = new TiredRouteBuilder();
        tired.setConfig(config);
        camel.addRoutes(tired);
        AdminRouteBuilder admin = new AdminRouteBuilder();
        admin.setConfig(config);
        camel.addRoutes(admin);
        // Started only after all three route builders are added.
        camel.start();
        connection = new ActiveMQConnectionFactory(url).createConnection();
        // Without start, the JMS connection delivers nothing to the test's consumers, and every
        // receive would time out.
        connection.start();
    }

    @AfterClass
    public static void stopRoutes() throws Exception {
        // Routes stop before the connection closes.
        camel.stop();
        connection.close();
    }

    @Before
    public void openSession() throws JMSException {
        // Non-transacted with auto-acknowledge, so a completed receive removes the message from
        // its queue at once.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Handlers added by an earlier test would otherwise change the HasHandler header seen by
        // this one.
        RoutingTable.flushTable();
    }

    @After
    public void closeSession() throws JMSException {
        session.close();
    }

    @Test
    public void requestsReachInteropWithTheirHeadersAndReplyDestination() throws Exception {
        // Only docA has a handler, so the three requests cover: a handled document, a document
        // without a handler, and a request with no DocIndex.
        RoutingTable.addHandler("docA");
        Destination replyTo = session.createTemporaryQueue();
        send(request("handled", "docA", replyTo));
        send(request("unhandled", "docB", replyTo));
        send(request("typeSystem", null, replyTo));

        // Each request is picked out by correlation id, so the order of arrival on the interop
        // queue does not matter.
        Message handled = receive(config.getInteropConnectedQueue(), "JMSCorrelationID = 'handled'");
        assertEquals("true", handled.getStringProperty("HasHandler"));
        assertEquals("true", handled.getStringProperty("IsDocument"));
        assertEquals("GetNodes:<Command/>", body(handled));
        assertEquals("HEAVY_WEIGHT", handled.getStringProperty("Weight"));
        assertEquals(replyTo, handled.getJMSReplyTo());
        Message unhandled = receive(config.getInteropConnectedQueue(), "JMSCorrelationID = 'unhandled'");
        assertEquals("false", unhandled.getStringProperty("HasHandler"));
        assertEquals("true", unhandled.getStringProperty("IsDocument"));
        Message typeSystem = receive(config.getInteropConnectedQueue(), "JMSCorrelationID = 'typeSystem'");
        assertEquals("false", typeSystem.getStringProperty("HasHandler"));
        assertEquals("false", typeSystem.getStringProperty("IsDocument"));
        assertEquals(replyTo, typeSystem.getJMSReplyTo());
    }

    @Test
    public void adminCommandsChangeTheRoutingTable() throws Exception {
        CapturedLog log = new CapturedLog(RoutingTable.class);
        try {
            // Three adds for D1 and one for D2 should leave counts 3 and 1.
            admin("command=addhandler\ndoc=D1");
            admin("command=addhandler\ndoc=D1");
            admin("command=addhandler\ndoc=D1");
            admin("command=addhandler\ndoc=D2");
            // Waiting only on D2, sent last, and then reading D1 without waiting relies on
            // commands being handled in order.
            awaitHandlers("D2", 1);
            assertEquals(Integer.valueOf(3), RoutingTable.getHandlerCount("D1"));
            admin("command=drophandler\ndoc=D1");
            awaitHandlers("D1", 2);
            // flushdoc removes the entry, so the count reads null rather than 0.
            admin("command=flushdoc\ndoc=D1");
            awaitHandlers("D1", null);
            admin("command=showtable");
            admin("command=flushtable");
            // Waiting for the flush also ensures showtable, sent before it, has already logged the
            // table.
            awaitHandlers("D2", null);
            // showtable ran while D2 alone remained, with one handler.
            assertTrue(log.messages.toString(), log.messages.contains("Doc: D2 has 1 handlers"));
        } finally {
            log.close();
        }
    }

    @Test
    public void retrieveMessageForwardsTheMatchingInteropMessageToTheReplyDestination() throws Exception {
        interop("R1");
        interop("R2");
        Destination replyTo = session.createTemporaryQueue();
        // Only R1 is asked for; the command's reply-to is where the route forwards it.
        retrieve("R1", replyTo);

        Message forwarded = receive(replyTo, null);
        assertEquals("R1", forwarded.getStringProperty("dwaCorrelationID"));
        MessageConsumer interop = session.createConsumer(session.createQueue(config.getInteropConnectedQueue()));
        assertEquals("R2", interop.receive(10000).getStringProperty("dwaCorrelationID"));
        // R2 is still on the queue and nothing else is: R1 was taken off, not copied.
        assertNull(interop.receive(500));
        interop.close();
    }

    /** A batch whose messages give its size is forwarded whole, and the retrieval then ends, so the next is served. */
    @Test
    public void retrieveMessageForwardsABatchOfTotalMessagesAndEnds() throws Exception {
        // Two messages for B1 each declare a batch of 2; B2 declares none.
        interop("B1", 2);
        interop("B1", 2);
        interop("B2");
        Destination replyTo = session.createTemporaryQueue();
        retrieve("B1", replyTo);
        retrieve("B2", replyTo);
        // Both B1 messages arrive before B2, so the second retrieval is served only after the
        // batch completes.
        assertEquals("B1", receive(replyTo, null).getStringProperty("dwaCorrelationID"));
        assertEquals("B1", receive(replyTo, null).getStringProperty("dwaCorrelationID"));
        assertEquals("B2", receive(replyTo, null).getStringProperty("dwaCorrelationID"));
    }

    @Test
    public void tiredLettersAreMovedAndRoutedBackWithoutTheirHandler() throws Exception {
        TiredLetterSpotter spotter = new TiredLetterSpotter();
        spotter.setConfig(config);
        // Requests left waiting longer than 1000 ms count as tired; the spotter pauses 200 ms
        // between consumptions.
        spotter.setExpiryPeriod(1000);
        spotter.setConsumptionPause(200);
        spotter.startup();
        RoutingTable.addHandler("docT");
        Destination replyTo = session.createTemporaryQueue();
        // Nothing here consumes docT's requests downstream, so this one waits until the spotter
        // finds it.
        send(request("tired", "docT", replyTo));

        // The same correlation id returns, now marked as having no handler.
        Message back = receive(config.getInteropConnectedQueue(), "JMSCorrelationID = 'tired' AND HasHandler = 'false'");
        assertEquals("docT", back.getStringProperty("DocIndex"));
        assertEquals(replyTo, back.getJMSReplyTo());
        // docT's handler entry is removed entirely, not just decremented.
        assertNull(RoutingTable.getHandlerCount("docT"));
    }

    /**
     * Every request carries the same bytes body, the HEAVY_WEIGHT header, a reply-to and a
     * correlation id.
     */
    private BytesMessage request(String correlationId, String docIndex, Destination replyTo) throws JMSException {
        BytesMessage message = session.createBytesMessage();
        message.writeBytes("GetNodes:<Command/>".getBytes());
        // A null docIndex leaves the property unset; that is what produces the IsDocument false
        // case.
        if (docIndex != null) {
            message.setStringProperty("DocIndex", docIndex);
        }
        message.setStringProperty("Weight", "HEAVY_WEIGHT");
        message.setJMSReplyTo(replyTo);
        message.setJMSCorrelationID(correlationId);
        return message;
    }

    private void send(Message message) throws JMSException {
        // All requests enter the routes through this one queue.
        session.createProducer(session.createQueue(config.getTomcatConnectedQueue())).send(message);
    }

    private void admin(String text) throws JMSException {
        // Admin commands are plain text: one key=value pair per line.
        session.createProducer(session.createQueue(config.getRoutingCommandQueue())).send(session.createTextMessage(text));
    }

    /** A message waiting on the interop queue, with the size of its batch when one is given. */
    private void interop(String dwaCorrelationId, int... totalMessages) throws JMSException {
        TextMessage message = session.createTextMessage("held");
        message.setStringProperty("dwaCorrelationID", dwaCorrelationId);
        // The varargs act as an optional value: with none given, the property is not set; with
        // several, the last one wins.
        for (int total : totalMessages) {
            message.setIntProperty("totalMessages", total);
        }
        session.createProducer(session.createQueue(config.getInteropConnectedQueue())).send(message);
    }

    private void retrieve(String dwaCorrelationId, Destination replyTo) throws JMSException {
        // The same key=value command format as admin, plus the correlation id to look for.
        TextMessage command = session.createTextMessage("command=retrievemessage\ndestination=interop\ndwaCorrelationID="
            + dwaCorrelationId);
        command.setJMSReplyTo(replyTo);
        session.createProducer(session.createQueue(config.getRoutingCommandQueue())).send(command);
    }

    private Message receive(String queue, String selector) throws JMSException {
        return receive(session.createQueue(queue), selector);
    }

    private Message receive(Destination destination, String selector) throws JMSException {
        MessageConsumer consumer = session.createConsumer(destination, selector);
        try {
            // Waits up to 15 s.
            Message message = consumer.receive(15000);
            assertNotNull("nothing on " + destination + " for " + selector, message);
            return message;
        } finally {
            // Closed even on success, so a lingering consumer cannot take messages meant for a
            // later selector on the same queue.
            consumer.close();
        }
    }

    /**
     * Assumes a BytesMessage and reads its full length. Decoding with the default charset matches
     * the getBytes call in request.
     */
    private static String body(Message message) throws JMSException {
        BytesMessage bytes = (BytesMessage) message;
        byte[] body = new byte[(int) bytes.getBodyLength()];
        bytes.readBytes(body);
        return new String(body);
    }

    private static void awaitHandlers(String doc, Integer count) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s. Comparing String.valueOf forms lets a null
        // count match "null" without a separate null check.
        for (int i = 0; i < 100 && !String.valueOf(count).equals(String.valueOf(RoutingTable.getHandlerCount(doc))); i++) {
            Thread.sleep(100);
        }
        // Asserts again after the loop, so a timeout reports the last count seen.
        assertEquals(count, RoutingTable.getHandlerCount(doc));
    }

    /**
     * The debug lines a class logs while it is open.
     */
    private static final class CapturedLog extends Handler {
        /**
         * Holds the raw message of each record, before any parameter substitution.
         */
        final List<String> messages = new ArrayList<String>();
        private final Logger logger;
        private final Level level;

        /**
         * Saves the logger's level so close can restore it, then lowers it to FINE so the debug
         * lines reach this handler.
         */
        CapturedLog(Class<?> source) {
            logger = Logger.getLogger(source.getName());
            level = logger.getLevel();
            logger.setLevel(Level.FINE);
            logger.addHandler(this);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            messages.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            logger.removeHandler(this);
            logger.setLevel(level);
        }
    }
}
