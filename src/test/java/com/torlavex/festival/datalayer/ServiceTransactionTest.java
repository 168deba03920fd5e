/*
 * Checks that a service transaction over the data layer holds the current user session's lock from
 * begin until commit or rollback. The transaction manager is wired as the service layer wires it,
 * with the data model finder as its only resource manager. Another thread repeatedly tries the
 * lock on the same session identifier to see whether it is held. The test runs one full cycle each
 * of begin-commit and begin-rollback.
 */
package com.torlavex.festival.datalayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.transaction.TransactionResourceManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The services' transactions over the data layer, wired as the service layer wires them: a user's session is busy,
 * and another request of it waits, from the start of a transaction to its end.
 */
public class ServiceTransactionTest {

    /**
     * The nanoTime suffix keeps this session identifier apart from any other test's; the session
     * has no credentials.
     */
    private final UserSessionContext user = new UserSessionContext("session-" + System.nanoTime(),
        Collections.emptyList());

    @After
    public void unbind() {
        // Clears the current session after each test.
        UserSession.setUserSessionContext(null);
    }

    /**
     * Tries the lock from a different thread, since the question is whether another request of the
     * session is kept out. It waits only 10 ms, then releases at once so the probe never keeps the
     * lock.
     */
    private boolean anotherThreadCanTakeTheSessionLock() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            return other.submit(new Callable<Boolean>() {
                public Boolean call() {
                    boolean taken = UserSession.acquireSessionLock(user.getUniversalSessionIdentifier(), 10, TimeUnit.MILLISECONDS);
                    UserSession.releaseSessionLock(user.getUniversalSessionIdentifier());
                    return taken;
                }
            }).get();
        } finally {
            // Shut down so each probe's thread does not linger.
            other.shutdown();
        }
    }

    @Test
    public void aTransactionHoldsItsSessionsLockUntilItEnds() throws Exception {
        UserSession.setUserSessionContext(user);
        // No-op manager: this test writes no objects.
        IdentifiableObjectManager identifiableObjects = new IdentifiableObjectManager() {
            public void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
            }

            public void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
            }

            public void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
            }
        };
        GenericServiceTransactionManager transactions = new GenericServiceTransactionManager();
        // The finder is the only resource manager, so the lock seen below comes from it joining
        // and leaving the transaction.
        transactions.setTransactionResourceManagers(Arrays.<TransactionResourceManager>asList(
            new DataModelFinderImpl(new DataModelSessionFactoryImpl(), identifiableObjects)));

        TransactionStatus transaction = transactions.getTransaction(new DefaultTransactionDefinition());
        assertFalse(anotherThreadCanTakeTheSessionLock());
        transactions.commit(transaction);
        // Commit frees the lock.
        assertTrue(anotherThreadCanTakeTheSessionLock());
        transaction = transactions.getTransaction(new DefaultTransactionDefinition());
        assertFalse(anotherThreadCanTakeTheSessionLock());
        transactions.rollback(transaction);
        // Rollback frees the lock just as commit does.
        assertTrue(anotherThreadCanTakeTheSessionLock());
    }
}
