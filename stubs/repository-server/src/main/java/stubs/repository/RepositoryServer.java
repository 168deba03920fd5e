// Stand-in (see stubs/repository-server/run.sh and the README): the repository servers (ERS over JMS, DRX over HTTP), which can't be had here.
package stubs.repository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * STAND-IN for the ERS repository server, which can't be had here. It holds a small sample repository read from a
 * data file (sample-repository.xml beside this program) and answers the ERS adapter's requests on queue
 * TLOGIC.INTEROP of an ActiveMQ broker: each request is a BytesMessage whose UTF-8 body is "Transaction:xml" (string
 * properties DocIndex and Weight, which routing uses and this server does not need); the reply is a BytesMessage with
 * the UTF-8 reply text, sent to the request's JMSReplyTo with its JMSCorrelationID. It takes the requests whose
 * HasHandler property (set by the message routes) is absent or not "true". Answers are computed from the data
 * and the request (ErsHandler); changes are kept in memory while it runs, and each request's changes are published
 * as a dc message (the items changed and their containers, with the repository's sequence) on topic DC_TOPIC.
 * <p>
 * Usage: RepositoryServer [brokerUrl [dataFile]]; the broker defaults to the system property repository.broker, else
 * tcp://127.0.0.1:61616, and is reached through ActiveMQ's failover transport, so the server waits for a broker that
 * starts after it. DrxServer serves the "xt-" copy of the data over HTTP (a third argument is its port).
 */
public final class RepositoryServer {

    public static final String QUEUE = "TLOGIC.INTEROP";
    /** The topic of the dc messages: $REPOSITORY_DC_TOPIC (start.sh passes the DC_TOPIC setting), else TLOGIC.DC. */
    public static final String DC_TOPIC = System.getenv().getOrDefault("REPOSITORY_DC_TOPIC", "TLOGIC.DC");

    private final Connection connection;
    private final Thread worker;

    private RepositoryServer(String brokerUrl, Repository repository) throws JMSException {
        String url = brokerUrl.startsWith("failover:") || brokerUrl.startsWith("vm:") ? brokerUrl
                : "failover:(" + brokerUrl + ")?initialReconnectDelay=200";
        connection = new ActiveMQConnectionFactory(url).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Messages routed to a document's own handler (HasHandler 'true') are not this pool server's; they wait on
        // the queue until the tired-letter route hands them back. Prefetch 0 leaves waiting messages on the broker.
        MessageConsumer consumer = session.createConsumer(session.createQueue(QUEUE + "?consumer.prefetchSize=0"),
                "HasHandler IS NULL OR HasHandler <> 'true'");
        MessageProducer producer = session.createProducer(null);
        ErsHandler handler = new ErsHandler(repository);
        worker = new Thread(() -> serve(session, consumer, producer, handler), "repository-server");
        connection.start();
        worker.start();
    }

    /** Starts serving the data file's repository on the broker. */
    public static RepositoryServer start(String brokerUrl, Path dataFile) throws Exception {
        return new RepositoryServer(brokerUrl, Repository.load(dataFile));
    }

    /** Requests are answered one at a time, in the order they arrive. */
    private static void serve(Session session, MessageConsumer consumer, MessageProducer producer, ErsHandler handler) {
        try {
            while (true) {
                Message request = consumer.receive();
                if (request == null) {
                    return;
                }
                String reply;
                if (request instanceof BytesMessage) {
                    BytesMessage bytes = (BytesMessage) request;
                    byte[] body = new byte[(int) bytes.getBodyLength()];
                    bytes.readBytes(body);
                    reply = handler.handle(new String(body, StandardCharsets.UTF_8));
                    String dc = handler.takeDcMessage();
                    if (dc != null) {
                        BytesMessage change = session.createBytesMessage();
                        change.writeBytes(dc.getBytes(StandardCharsets.UTF_8));
                        producer.send(session.createTopic(DC_TOPIC), change);
                    }
                } else {
                    reply = ErsHandler.failure(Fail.INVALID_INTEROP_MESSAGE, "Requests are BytesMessages");
                }
                if (request.getJMSReplyTo() == null) {
                    System.err.println("repository-server: request without JMSReplyTo dropped");
                    continue;
                }
                BytesMessage answer = session.createBytesMessage();
                answer.writeBytes(reply.getBytes(StandardCharsets.UTF_8));
                answer.setJMSCorrelationID(request.getJMSCorrelationID() != null ? request.getJMSCorrelationID()
                        : request.getJMSMessageID());
                try {
                    producer.send(request.getJMSReplyTo(), answer);
                } catch (InvalidDestinationException gone) {
                    // The client stopped waiting; the next request is served all the same.
                    System.err.println("repository-server: reply dropped: " + gone.getMessage());
                }
            }
        } catch (JMSException e) {
            // Closing the connection ends receive() with an exception; anything else is reported.
            if (!Thread.currentThread().isInterrupted()) {
                System.err.println("repository-server: " + e);
            }
        }
    }

    public void stop() throws JMSException {
        worker.interrupt();
        connection.close();
    }

    public static void main(String[] args) throws Exception {
        String broker = args.length > 0 ? args[0] : System.getProperty("repository.broker", "tcp://127.0.0.1:61616");
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("sample-repository.xml");
        start(broker, data);
        DrxServer.start(args, data);
        System.out.println("repository-server: serving " + data + " on " + broker + " queue " + QUEUE);
    }
}
