package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datalayer.DataModelFinderImpl;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.messaging.ManagedMessagingImpl;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.transaction.TransactionResourceManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Assume;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * A user of the started program's sample repository (ers-sample, served by the stand-in repository server through
 * the settings' broker and /dwa's routes), wired as the service layer wires a user: a user session with the user's
 * credentials, the data model finder over the user's data model sessions, and the services' transaction manager with
 * the finder as its resource manager.
 */
final class SampleUser {

    static final Urn SAMPLE = UrnUtils.getUrnFromRepository("ers-sample");

    final UserSessionContext session;
    /**
     * The discussions are written to the server at once, so the transaction has none of them to write.
     */
    final IdentifiableObjectManager identifiableObjects = new IdentifiableObjectManager() {
        public void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
        }

        public void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
        }

        public void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
        }
    };
    final DataModelFinderImpl finder;
    private final GenericServiceTransactionManager transactions = new GenericServiceTransactionManager();

    /**
     * Connects the program's messaging to the settings' broker; the tests are skipped when no program is started.
     */
    static void connect() {
        String brokerUrl = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.BROKER_URL);
        URI broker = URI.create(brokerUrl);
        // The probe socket only tests that the broker accepts connections and is closed at once;
        // messaging gets the factory only after that succeeds.
        try (Socket probe = new Socket(broker.getHost(), broker.getPort())) {
            ManagedMessagingImpl.getInstance().setConnectionFactory(new ActiveMQConnectionFactory(brokerUrl));
        } catch (Exception e) {
            Assume.assumeNoException("the program is not started", e);
        }
    }

    SampleUser(String user, String password) {
        // nanoTime keeps the session ids of two SampleUsers of the same name apart.
        session = new UserSessionContext(user + "-" + System.nanoTime(),
            Collections.singletonList(new Credentials(SAMPLE, user, password, null)));
        finder = new DataModelFinderImpl(new DataModelSessionFactoryImpl(), identifiableObjects);
        // The finder is the only resource manager, so commit and rollback reach its data model
        // sessions.
        transactions.setTransactionResourceManagers(Collections.<TransactionResourceManager>singletonList(finder));
    }

    /**
     * Runs the work in a transaction of this user's session, committed when the work ends normally and rolled back
     * when it throws. It may run inside
     * another user's call.
     */
    <T> T call(Callable<T> work) throws Exception {
        // The caller's context is saved and restored in finally, so a call nested inside another
        // user's call returns to that user.
        UserSessionContext caller = UserSession.getUserSessionContext();
        UserSession.setUserSessionContext(session);
        try {
            TransactionStatus transaction = transactions.getTransaction(new DefaultTransactionDefinition());
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                transactions.rollback(transaction);
                throw e;
            }
            // Outside the catch, so an exception from the commit itself propagates without a
            // rollback here.
            transactions.commit(transaction);
            return result;
        } finally {
            UserSession.setUserSessionContext(caller);
        }
    }
}
