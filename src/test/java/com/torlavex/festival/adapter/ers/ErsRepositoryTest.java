/*
 * Runs two checks against the sample repository. The first goes through SampleUser's session,
 * finder and transactions: it reads a requirement, attempts an owner change the server refuses,
 * and checks how the refusal surfaces and that nothing stuck. The second calls the adapter's
 * communications object directly, outside any session, and checks the adapter's reason for an
 * operation the server lacks. The connect call before the tests skips the whole class when no
 * broker answers.
 */
package com.torlavex.festival.adapter.ers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.UrnUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.transaction.TransactionSystemException;

/**
 * The rules by which the ERS adapter reads the sample repository's refusals, through the data model finder of a
 * user's session as the program joins them.
 */
public class ErsRepositoryTest {

    /**
     * The one requirement guid both tests use.
     */
    private static final Guid REQUIREMENT = new ErsGuid("AB7e51-M4-4");

    private final SampleUser anna = new SampleUser("anna", "anna123");

    @BeforeClass
    public static void connect() {
        SampleUser.connect();
    }

    /** A refused change is the server's refusal, and the change is rolled back. */
    @Test
    public void aRefusedChangeIsAServerExceptionWithTheServersReason() throws Exception {
        // Read in its own committed transaction, so owner holds the value from before the
        // attempted change.
        final HierarchyObject requirement = anna.call(() -> anna.finder.findHierarchyObject(REQUIREMENT));
        final String owner = requirement.getAttribute("Owner");
        try {
            anna.call(() -> {
                requirement.obtainLock(null);
                requirement.changeAttribute("Owner", "nobody");
                return null;
            });
            // Reached only if the server accepted the change.
            fail();
        } catch (TransactionSystemException e) {
            // The test expects the refusal as a TransactionSystemException whose cause is the
            // server's ServerException.
            ServerException refusal = (ServerException) e.getCause();
            assertEquals(ServerException.Reason.ILLEGAL_VALUE, refusal.getReason());
            assertEquals("No user nobody", refusal.getStatMsg());
            // Re-read in a fresh transaction, so this compares against what the server now holds
            // rather than the cached object.
            assertEquals("rolled back", owner, anna.call(() -> anna.finder.findHierarchyObject(REQUIREMENT).getAttribute("Owner")));
        } finally {
            // Released in finally and in its own transaction, so the lock does not outlive the
            // test whether or not the change was refused.
            anna.call(() -> {
                requirement.releaseLock();
                return null;
            });
        }
    }

    @Test
    public void aTransactionTheServerDoesNotKnowIsAnUnsupportedOperation() {
        try {
            // Builds the communications object straight from the repository URL and credentials,
            // with no user session or transaction manager involved.
            new ErsComms(UrnUtils.getUrlFromRepository("ers-sample"), "anna", "anna123").getTypedGuid(REQUIREMENT);
            fail();
        } catch (AdapterException e) {
            assertEquals(AdapterException.Reason.UNSUPPORTED_SERVER_OPERATION, e.getReason());
        }
    }
}
