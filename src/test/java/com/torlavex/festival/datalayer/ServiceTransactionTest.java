package com.torlavex.festival.datalayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datalayer.dc.ContainerUnnamedDc;
import com.torlavex.festival.datalayer.dc.HierarchyCacheHandler;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.CacheHandler;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.transaction.TransactionResourceManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The services' transactions over the data layer, wired as the service layer wires them: the data model finder as
 * the transaction's resource manager, the hierarchy cache handler for the session's queued data changes.
 */
public class ServiceTransactionTest {

    private UserSessionContext user;
    private DataModelSessionFactoryImpl sessions;
    private HierarchyCacheHandler cacheHandler;
    private GenericServiceTransactionManager transactions;
    private final List<String> resourceCalls = new ArrayList<String>();

    @Before
    public void wire() {
        user = new UserSessionContext("session-" + System.nanoTime(),
            Collections.singletonList(new Credentials(DataModelSessionTest.REPOSITORY, "alice", "secret", null)));
        UserSession.setUserSessionContext(user);
        sessions = new DataModelSessionFactoryImpl();
        IdentifiableObjectManager identifiableObjects = new IdentifiableObjectManager() {
            public void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
                resourceCalls.add("write");
            }

            public void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
                resourceCalls.add("discard");
            }

            public void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext context) {
                resourceCalls.add("commit");
            }
        };
        DataModelFinderImpl finder = new DataModelFinderImpl(sessions, identifiableObjects);
        cacheHandler = new HierarchyCacheHandler(finder);
        transactions = new GenericServiceTransactionManager();
        transactions.setTransactionResourceManagers(Arrays.<TransactionResourceManager>asList(finder));
        transactions.setCacheHandlers(Arrays.<CacheHandler>asList(cacheHandler));
    }

    @After
    public void unbind() {
        UserSession.setUserSessionContext(null);
    }

    private TransactionStatus begin() {
        return transactions.getTransaction(new DefaultTransactionDefinition());
    }

    private Database database() {
        return sessions.getDataModelSession(DataModelSessionTest.REPOSITORY).getRootDatabase();
    }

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
            other.shutdown();
        }
    }

    @Test
    public void beginTakesTheSessionLockAndAppliesTheChangesQueuedForTheSession() throws Exception {
        TransactionStatus transaction = begin();
        database();
        RecordingServerInterface server = RecordingInterfaceFactory.lastMade;
        HierarchyObject folder = database().findHierarchyObject(server.folderGuid);
        transactions.commit(transaction);
        assertTrue(anotherThreadCanTakeTheSessionLock());

        cacheHandler.performDataChanges(Collections.<BaseDataChange>singletonList(new ContainerUnnamedDc(server.folderGuid, "12")));
        assertEquals(1, server.readsOf(server.folderGuid));

        transaction = begin();
        assertFalse(anotherThreadCanTakeTheSessionLock());
        assertSame(folder, database().findHierarchyObject(server.folderGuid));
        assertEquals("read again after the change", 2, server.readsOf(server.folderGuid));
        transactions.commit(transaction);
        assertTrue(anotherThreadCanTakeTheSessionLock());
    }

    @Test
    public void commitWritesTheChangesThenCommitsThem() {
        TransactionStatus transaction = begin();
        RecordingServerInterface server = changeTheRequirement();
        transactions.commit(transaction);

        assertEquals(1, server.written.size());
        assertEquals("new text", server.item(server.requirementGuid).text);
        assertNull(server.item(server.requirementGuid).lockedBy);
        assertEquals(Arrays.asList("write", "commit"), resourceCalls);
    }

    @Test
    public void rollbackDiscardsTheChanges() {
        TransactionStatus transaction = begin();
        RecordingServerInterface server = changeTheRequirement();
        transactions.rollback(transaction);

        assertTrue(server.written.isEmpty());
        assertNull(server.item(server.requirementGuid).lockedBy);
        assertEquals(Arrays.asList("discard"), resourceCalls);
        transaction = begin();
        assertEquals("the requirement",
            database().findHierarchyObject(server.requirementGuid).getAttribute(RecordingServerInterface.OBJECT_TEXT));
        transactions.commit(transaction);
    }

    @Test
    public void aFailedWriteIsReportedWithTheServersExceptionAndTheChangesDiscarded() {
        TransactionStatus transaction = begin();
        RecordingServerInterface server = changeTheRequirement();
        DataModelException refusal = new DataModelException(DataModelException.Reason.NOT_MODIFIABLE, server.requirementGuid);
        server.failWrites = refusal;
        try {
            transactions.commit(transaction);
            fail();
        } catch (TransactionSystemException e) {
            assertSame(refusal, e.getCause());
        }
        assertEquals(Arrays.asList("discard"), resourceCalls);
        assertEquals("the requirement", server.item(server.requirementGuid).text);
    }

    /**
     * Locks the requirement and changes its text, as an editor does within a transaction.
     */
    private RecordingServerInterface changeTheRequirement() {
        database();
        RecordingServerInterface server = RecordingInterfaceFactory.lastMade;
        HierarchyObject requirement = database().findHierarchyObject(server.requirementGuid);
        requirement.obtainLock(null);
        requirement.changeAttribute(server.objectTextGuid, new DrmlValueImpl("new text"));
        return server;
    }
}
