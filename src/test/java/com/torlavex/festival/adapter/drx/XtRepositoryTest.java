/*
 * Reads and edits the repository through the data layer the way the program does, with one finder
 * over the data model sessions, and checks reads, locks and written values across two users. Each
 * logIn builds a user session context, takes its session lock and makes it the thread's current
 * one, so the finder calls that follow run as the user logged in last. After each test, every
 * context is made current in turn, its cached data models are discarded and its session lock is
 * released. The class is skipped, not failed, when nothing accepts a connection at the
 * repository's URL within one second.
 */
package com.torlavex.festival.adapter.drx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.datalayer.DataModelFinderImpl;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "xt-" repository of the settings, browsed, read and edited through the data layer as the program
 * joins it (a data model finder over the user's data model sessions, the DRX adapter the settings list), against
 * the stand-in repository server over HTTP. These tests run against the started program (./test.sh); without the
 * stand-in they are skipped.
 */
public class XtRepositoryTest {

    private static final String REPOSITORY = "xt-sample";
    /**
     * The repository's URN is derived from its name; it is used both for the credentials and for
     * the finder's root guid.
     */
    private static final Urn URN = UrnUtils.getUrnFromRepository(REPOSITORY);

    private final List<UserSessionContext> users = new ArrayList<UserSessionContext>();
    /**
     * One finder serves every user in a test; logOut makes each user's context current before
     * discarding that user's caches.
     */
    private final DataModelFinderImpl finder = new DataModelFinderImpl(new DataModelSessionFactoryImpl(), null);

    @BeforeClass
    public static void standInRunning() {
        // Only a TCP connect is tried; Assume.assumeNoException marks every test as skipped on any
        // failure, including a bad host or port.
        URI url = URI.create(UrnUtils.getUrlFromRepository(REPOSITORY));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 1000);
        } catch (Exception e) {
            Assume.assumeNoException("the stand-in repository server is not running", e);
        }
    }

    /** Starts a user session with the user's credentials for the repository and makes it the thread's. */
    private UserSessionContext logIn(String user, String password) {
        // System.nanoTime gives each login its own session identifier, even when the same user
        // logs in twice.
        UserSessionContext context = new UserSessionContext("xt-" + user + "-" + System.nanoTime(),
            Collections.singletonList(new Credentials(URN, user, password, null)));
        UserSession.acquireSessionLock(context.getUniversalSessionIdentifier(), 1, TimeUnit.SECONDS);
        users.add(context);
        UserSession.setUserSessionContext(context);
        return context;
    }

    @After
    public void logOut() {
        for (UserSessionContext user : users) {
            // With this user's context current, its caches are discarded and its session lock
            // released. The context is cleared at the end, so the thread carries none into the
            // next test.
            UserSession.setUserSessionContext(user);
            finder.discardDataModelCachesForSession(user.getUniversalSessionIdentifier());
            UserSession.releaseSessionLock(user.getUniversalSessionIdentifier());
        }
        UserSession.setUserSessionContext(null);
    }

    /**
     * Returns the first child whose attribute equals value; a null attribute never matches because
     * value's equals is called. No match fails the test.
     */
    private static HierarchyObject child(HierarchyObject parent, String attribute, String value) {
        for (HierarchyObject child : parent.getChildren()) {
            if (value.equals(child.getAttribute(attribute))) {
                return child;
            }
        }
        throw new AssertionError("no child with " + attribute + " " + value);
    }

    /** The document System Requirements, in the folder Specifications. */
    private HierarchyObject requirements() {
        HierarchyObject root = finder.findHierarchyObject(finder.getRootGuid(URN));
        return child(child(root, "Name", "Specifications"), "Name", "System Requirements");
    }

    private HierarchyObject requirement(String heading, int place) {
        // place is the zero-based index among the heading's children; for example, 0 is the first
        // requirement under Performance.
        return child(requirements(), "_HeadingText", heading).getChildren().get(place);
    }

    @Test
    public void theRootAndAFoldersChildrenAreRead() {
        // Confirms that the settings send this repository through the DRX adapter before anything
        // is read.
        assertTrue(ServerInterfaceFactory.getFactory(REPOSITORY) instanceof DrxInterfaceFactory);
        logIn("anna", "anna123");
        HierarchyObject root = finder.findHierarchyObject(finder.getRootGuid(URN));
        assertEquals(2, root.getChildren().size());
        assertEquals("Alpha Project", root.getChildren().get(1).getAttribute("Name"));
        HierarchyObject folder = child(root, "Name", "Specifications");
        assertEquals(2, folder.getChildren().size());
        assertEquals("System Requirements", folder.getChildren().get(0).getAttribute("Name"));
        assertEquals("Archive", folder.getChildren().get(1).getAttribute("Name"));
    }

    @Test
    public void anObjectsAttributesAreRead() {
        logIn("anna", "anna123");
        HierarchyObject requirement = requirement("Functional requirements", 0);
        assertEquals("The system <strong>shall</strong> start within 10 seconds.",
            requirement.getAttribute("_RequirementText"));
        assertEquals("16", requirement.getAttribute("Effort"));
        assertEquals("2024-06-30", requirement.getAttribute("Due Date"));
    }

    @Test
    public void aValueIsLockedChangedWrittenReadBackAndReleased() {
        logIn("anna", "anna123");
        HierarchyObject requirement = requirement("Performance", 0);
        // The nanoTime suffix makes the title new on each run, so a value left by an earlier run
        // cannot pass the read-back.
        String title = "Search time " + System.nanoTime();
        requirement.obtainLock(null);
        assertTrue(requirement.isLocked());
        requirement.changeAttribute("Short Title", title);
        // Writing the root database's changes also drops the lock, as the next assertion checks.
        finder.getDataModelSession(requirement.getGuid()).getRootDatabase().writeAllChanges();
        assertFalse(requirement.isLocked());
        assertEquals(title, requirement.getAttribute("Short Title"));

        // Bert's login makes him the thread's user. Looking the guid up again gives his own copy,
        // which shows anna's title and anna as the modifier.
        logIn("bert", "bert123");
        HierarchyObject read = finder.findHierarchyObject(requirement.getGuid());
        assertEquals(title, read.getAttribute("Short Title"));
        assertEquals("anna", read.getAttribute("_Modified By"));
        read.obtainLock(null);
        // Bert can lock only if anna's write released her lock.
        assertTrue("the first session released its lock", read.isLocked());
        read.releaseLock();
        assertFalse(read.isLocked());
    }

    @Test
    public void aLockHeldByAnotherSessionIsRefused() {
        logIn("anna", "anna123");
        HierarchyObject locked = requirement("Functional requirements", 1);
        locked.obtainLock(null);

        // Anna's lock is still held when bert logs in, so his copy of the same object must be
        // refused.
        logIn("bert", "bert123");
        HierarchyObject copy = finder.findHierarchyObject(locked.getGuid());
        try {
            copy.obtainLock(null);
            fail();
        } catch (ObjectLockFailedException e) {
            // The refusal names the locked object and anna as the lock's owner.
            assertTrue(e.getFailedLock().getGuid().isEqualId(locked.getGuid()));
            assertEquals("anna", e.getFailedLock().getOwner());
        }
        assertFalse(copy.isLocked());
        assertTrue(locked.isLocked());
    }
}
