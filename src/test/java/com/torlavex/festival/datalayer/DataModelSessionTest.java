package com.torlavex.festival.datalayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.datalayer.dc.HierarchyCacheHandler;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.data.DataObjectManager;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data model as a user session reaches it: a data model session over a repository's server interface (the
 * tests' RecordingServerInterface, found through the settings' SERVER_INTERFACE_FACTORIES).
 */
public class DataModelSessionTest {

    static final Urn REPOSITORY = new TorlavexUrn("urn:torlavex:rec-one");

    private UserSessionContext user;
    private DataModelSessionFactoryImpl sessions;
    private Database database;
    private RecordingServerInterface server;

    @Before
    public void openSession() {
        user = new UserSessionContext("session-" + System.nanoTime(),
            Collections.singletonList(new Credentials(REPOSITORY, "alice", "secret", null)));
        UserSession.setUserSessionContext(user);
        UserSession.acquireSessionLock(user.getUniversalSessionIdentifier(), 1, TimeUnit.SECONDS);
        sessions = new DataModelSessionFactoryImpl();
        database = sessions.getDataModelSession(REPOSITORY).getRootDatabase();
        server = RecordingInterfaceFactory.lastMade;
    }

    @After
    public void closeSession() {
        UserSession.releaseSessionLock(user.getUniversalSessionIdentifier());
        UserSession.setUserSessionContext(null);
    }

    @Test
    public void anObjectIsReadOnceThenFoundInTheCache() {
        HierarchyObject requirement = database.findHierarchyObject(server.requirementGuid);
        assertEquals("the requirement", requirement.getAttribute(RecordingServerInterface.OBJECT_TEXT));
        assertSame(requirement, database.findHierarchyObject(server.requirementGuid));
        assertEquals(1, server.readsOf(server.requirementGuid));
    }

    @Test
    public void invalidatingTheSessionMakesItsObjectsReadAgain() {
        HierarchyObject requirement = database.findHierarchyObject(server.requirementGuid);
        server.item(server.requirementGuid).text = "changed by someone else";

        new HierarchyCacheHandler(new DataModelFinderImpl(sessions, null)).invalidateSession(user.getUniversalSessionIdentifier());

        assertEquals("changed by someone else", requirement.getAttribute(RecordingServerInterface.OBJECT_TEXT));
        assertEquals(2, server.readsOf(server.requirementGuid));
    }

    @Test
    public void aChangeIsQueuedUntilAllChangesAreWritten() {
        HierarchyObject requirement = database.findHierarchyObject(server.requirementGuid);
        requirement.obtainLock(null);
        requirement.changeAttribute(server.objectTextGuid, new DrmlValueImpl("new text"));
        assertTrue(server.written.isEmpty());

        database.writeAllChanges();

        assertEquals(1, server.written.size());
        ModifyAttributeValueOperation change = (ModifyAttributeValueOperation) server.written.get(0);
        assertTrue(change.getAttributeDefinitionGuid().isEqualId(server.objectTextGuid));
        assertEquals("new text", change.getNewValue().toString());
        assertNull("the lock is released", server.item(server.requirementGuid).lockedBy);
        assertFalse(requirement.isLocked());
        assertEquals("new text", requirement.getAttribute(RecordingServerInterface.OBJECT_TEXT));
        assertEquals(server.item(server.requirementGuid).guid, requirement.getGuid());
    }

    /**
     * HierarchyObjectImp.createChild makes its object through DataObjectManager.createObject, which asks GuidFactory
     * for the kind's repository, and GuidFactory cannot start in the tests (its adapters' factories are not built
     * yet); so the object is made and queued here as createChild does, through the session's own manager.
     */
    @Test
    public void aCreatedObjectTakesTheGuidTheServerGivesIt() {
        HierarchyObject folder = database.findHierarchyObject(server.folderGuid);
        Kind kind = database.findHierarchyObject(server.requirementGuid).getKind();
        DataObjectManager manager = (DataObjectManager) server.objectManager;
        HierarchyObject child = server.createLocalHierarchyObject(new TempGuid("rec-one"), Kind.KindType.REQUIREMENT);
        child.setParentGuid(folder.getGuid());
        child.setKind(kind);
        child.setContainerGuid(folder.getGuid());
        folder.addChildInternal(child, -1);
        manager.queueModification(new CreateObjectOperation(folder, child, -1, kind));

        database.writeAllChanges();

        assertEquals("appended", Integer.valueOf(Integer.MAX_VALUE), server.createdSequences.get(0));
        List<Guid> children = folder.getChildGuids();
        Guid created = children.get(children.size() - 1);
        assertEquals(server.item(created).guid, child.getGuid());
        assertFalse(TempGuid.isTemp(child.getGuid()));
        int reads = server.reads.size();
        assertSame(child, database.findHierarchyObject(created));
        assertEquals(reads, server.reads.size());
    }

    @Test
    public void aLockHeldByAnotherUserIsRefused() {
        HierarchyObject requirement = database.findHierarchyObject(server.requirementGuid);
        server.item(server.requirementGuid).lockedBy = "bob";
        try {
            requirement.obtainLock(null);
            fail();
        } catch (ObjectLockFailedException e) {
            assertEquals("bob", e.getExistingLockOwner());
            assertEquals(RecordingServerInterface.LOCKED_AT, e.getExistingLockDate());
        }
        assertFalse(requirement.isLocked());
        try {
            requirement.changeAttribute(server.objectTextGuid, new DrmlValueImpl("unlocked change"));
            fail();
        } catch (DataModelException e) {
            assertEquals(DataModelException.Reason.NO_LOCK, e.getReason());
        }
        database.writeAllChanges();
        assertTrue(server.written.isEmpty());
    }

    @Test
    public void aRepositoryNoListedAdapterServesIsRefused() {
        try {
            ServerInterfaceFactory.getFactory("zz-elsewhere");
            fail();
        } catch (DataModelException e) {
            assertEquals(DataModelException.Reason.NO_ADAPTER, e.getReason());
        }
    }
}
