package com.torlavex.festival.adapter.ers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generic.ScriptTreeNode;
import com.torlavex.festival.generic.ServerGenericOperations;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.transaction.TransactionSystemException;

/**
 * The sample repository through the ERS adapter, as the program joins them (issue 4): opened, browsed, read, locked
 * and changed through the data model finder of a user's session, objects created, folders made by script, its logins
 * and password changes checked, and the rules by which the adapter reads the server's refusals.
 */
public class ErsRepositoryTest {

    private static final Guid REQUIREMENT = new ErsGuid("AB7e51-M4-4");

    private final SampleUser anna = new SampleUser("anna", "anna123");
    private final SampleUser bert = new SampleUser("bert", "bert123");

    @BeforeClass
    public static void connect() {
        SampleUser.connect();
    }

    @Test
    public void theRepositoryOpensOnItsRootWithItsChildren() throws Exception {
        List<String> children = anna.call(() -> {
            List<String> names = new ArrayList<String>();
            for (HierarchyObject child : anna.finder.findHierarchyObject(anna.finder.getRootGuid(SampleUser.SAMPLE)).getChildren()) {
                names.add(child.getPrimaryAttribute());
            }
            return names;
        });
        assertEquals("[Specifications, Alpha Project]", children.toString());
    }

    @Test
    public void anObjectsAttributesAreRead() throws Exception {
        HierarchyObject requirement = anna.call(() -> anna.finder.findHierarchyObject(REQUIREMENT));
        assertEquals("16", requirement.getAttribute("Effort"));
        assertEquals("The system <strong>shall</strong> start within 10 seconds.", requirement.getValue("Object Text").toString());
    }

    @Test
    public void aLockedObjectsChangedValueIsReadBackFromTheRepository() throws Exception {
        final String title = "Start-up time " + System.nanoTime();
        final HierarchyObject requirement = anna.call(() -> {
            HierarchyObject locked = anna.finder.findHierarchyObject(REQUIREMENT);
            locked.obtainLock(null);
            assertTrue(locked.isLocked());
            locked.changeAttribute("Short Title", title);
            return locked;
        });
        anna.call(() -> {
            requirement.releaseLock();
            return null;
        });
        assertEquals(title, bert.call(() -> bert.finder.findHierarchyObject(REQUIREMENT).getAttribute("Short Title")));
        assertEquals("anna", bert.call(() -> bert.finder.findHierarchyObject(REQUIREMENT).getAttribute("Last Modified By")));
    }

    @Test
    public void aSecondSessionsLockIsRefusedWithTheHoldersName() throws Exception {
        anna.call(() -> {
            HierarchyObject requirement = anna.finder.findHierarchyObject(REQUIREMENT);
            requirement.obtainLock(null);
            try {
                bert.call(() -> bert.finder.findHierarchyObject(REQUIREMENT).obtainLock(null));
                fail();
            } catch (ObjectLockFailedException e) {
                assertEquals("anna", e.getExistingLockOwner());
            } finally {
                requirement.releaseLock();
            }
            return null;
        });
        bert.call(() -> {
            HierarchyObject requirement = bert.finder.findHierarchyObject(REQUIREMENT);
            requirement.obtainLock(null);
            requirement.releaseLock();
            return null;
        });
    }

    @Test
    public void aLoginIsAcceptedWithItsPasswordAndRefusedWithAnother() {
        SecurityProvider security = ServerInterfaceFactory.getFactory("ers-sample").makeSecurityProviderInterface("ers-sample");
        CredentialVerifier.Result accepted = security.verify(SampleUser.SAMPLE, new Credentials(SampleUser.SAMPLE, "anna", "anna123", null));
        assertEquals(CredentialVerifier.Result.Status.SUCCESS, accepted.getStatus());
        assertEquals("Anna Berg", accepted.getFullName());
        assertEquals(CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS,
            security.verify(SampleUser.SAMPLE, new Credentials(SampleUser.SAMPLE, "anna", "bert123", null)).getStatus());
    }

    @Test
    public void aPasswordIsChangedWithinThePolicyAndTheNewOneLogsIn() {
        ErsSecurityProvider security = new ErsSecurityProvider("ers-sample");
        Credentials bert = new Credentials(SampleUser.SAMPLE, "bert", "bert123", null);
        assertEquals(CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY,
            security.changePassword(SampleUser.SAMPLE, bert, "b1").getStatus());
        assertEquals(CredentialVerifier.Result.Status.SUCCESS, security.changePassword(SampleUser.SAMPLE, bert, "bert456").getStatus());
        Credentials changed = new Credentials(SampleUser.SAMPLE, "bert", "bert456", null);
        try {
            assertEquals(CredentialVerifier.Result.Status.SUCCESS, security.verify(SampleUser.SAMPLE, changed).getStatus());
        } finally {
            security.changePassword(SampleUser.SAMPLE, changed, "bert123");
        }
    }

    @Test
    public void aCreatedObjectTakesTheGuidTheServerGivesIt() throws Exception {
        final HierarchyObject created = anna.call(() -> {
            HierarchyObject heading = anna.finder.findHierarchyObject(new ErsGuid("AB7e51-M5-3"));
            HierarchyObject child = heading.createChild(heading.getKind());
            child.changeAttribute("Object Text", "Log in with a wrong password.");
            return child;
        });
        assertTrue(created.getGuid().toString(), created.getGuid().toString().matches("AB7e51-M5-[0-9]+"));
        assertEquals("Log in with a wrong password.",
            bert.call(() -> bert.finder.findHierarchyObject(created.getGuid()).getAttribute("Object Text")));
    }

    @Test
    public void aFolderIsMadeAndRemovedByScript() throws Exception {
        final ServerGenericOperations operations =
            ServerInterfaceFactory.getFactory("ers-sample").makeGenericOperationsInterface("ers-sample");
        final Guid project = new ErsGuid("AB7e51-P3");
        final Guid made = anna.call(() -> anna.finder.getDataModelUtilities(project).getGuid(
            operations.createFolderOrProject("Drafts", false, project)));
        assertEquals("Drafts FOLDER", details(operations.getBasicDetails(made)));
        assertTrue(children(operations, project).contains("Drafts FOLDER"));
        operations.removeContainer(made);
        assertFalse(children(operations, project).contains("Drafts FOLDER"));
    }

    private static String details(ScriptTreeNode node) {
        return node.getPrimaryAttributeValue() + " " + node.getType();
    }

    private static List<String> children(ServerGenericOperations operations, Guid container) {
        List<String> children = new ArrayList<String>();
        for (ScriptTreeNode child : operations.getChildrenBasicDetails(container)) {
            children.add(details(child));
        }
        return children;
    }

    @Test
    public void aRefusedChangeIsAServerExceptionWithTheServersReason() throws Exception {
        final HierarchyObject requirement = anna.call(() -> anna.finder.findHierarchyObject(REQUIREMENT));
        try {
            anna.call(() -> {
                requirement.obtainLock(null);
                requirement.changeAttribute("Owner", "nobody");
                return null;
            });
            fail();
        } catch (TransactionSystemException e) {
            ServerException refusal = (ServerException) e.getCause();
            assertEquals(ServerException.Reason.ILLEGAL_VALUE, refusal.getReason());
            assertEquals("No user nobody", refusal.getStatMsg());
        } finally {
            anna.call(() -> {
                requirement.releaseLock();
                return null;
            });
        }
    }

    @Test
    public void aTransactionTheServerDoesNotKnowIsAnUnsupportedOperation() {
        try {
            new ErsComms(UrnUtils.getUrlFromRepository("ers-sample"), "anna", "anna123").getTypedGuid(REQUIREMENT);
            fail();
        } catch (AdapterException e) {
            assertEquals(AdapterException.Reason.UNSUPPORTED_SERVER_OPERATION, e.getReason());
        }
    }
}
