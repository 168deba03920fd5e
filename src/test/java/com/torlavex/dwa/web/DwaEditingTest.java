/*
 * Drives the /dwa JSON endpoints as anna against one fixed object. An edit goes lock, write with
 * release, and read back through node/getAttributes, then a second lock and a blanking write. The
 * lock and write helpers assert the lock state in every reply, so each call also checks that
 * lockForEdit left the lock held and writeValueAndReleaseLock left it released. The class-level
 * check runs once, then each test logs anna in anew. The discussion test deletes its discussion in
 * a finally block, so a failed assertion still removes it.
 */
package com.torlavex.dwa.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /dwa through the started program's controllers and JSON views: editing an attribute in place
 * with each editor, the new value read back from the repository and seen by another open session, and the
 * discussions on an object. The values and discussions written are put back as they were.
 */
public class DwaEditingTest {

    /** "The system shall export reports as PDF.", Priority Low, no other values. */
    private static final String OBJECT = DwaClient.guid("M4-6");

    /**
     * Anna's client, replaced before every test; lock, write and value all go through it, and only
     * the refusal and session tests log bert in as well.
     */
    private DwaClient anna;

    @BeforeClass
    public static void started() {
        // Runs once before any test; every test below needs the started program that this checks.
        DwaClient.assumeStarted();
    }

    @Before
    public void logIn() throws Exception {
        // A fresh login before each test gives each test its own client.
        anna = DwaClient.loggedIn("anna", "anna123");
    }

    /**
     * Each editor locks a value, shows it, writes the new one and releases the lock; the value is read back
     * from the repository, and blanked again.
     */
    @Test
    public void editsWithEachEditor() throws Exception {
        // Each call passes the editor, the attribute definition, the attribute's name, the text
        // expected on read-back, then the name/value pairs for the write.
        edit("stringedit", "D1-A18", "Short Title", "PDF export", "value", "PDF export");
        edit("integeredit", "D1-A13", "Effort", "42", "value", "42");
        edit("realedit", "D1-A14", "Weight", "3.75", "value", "3.75");
        edit("usernameedit", "D1-A17", "Owner", "bert", "value", "bert");
        // The single-value enum editor is sent entry index 1 and reads back the entry's name,
        // Medium; the multi-value editor sends a JSON array of indexes and reads back both names.
        edit("singlevalueenumedit", "D1-A11", "Priority", "1", "value", "Medium");
        edit("multivalueenumedit", "D1-A12", "Platforms", "[\"1\",\"2\"]", "value", "Linux", "value", "macOS");
        // Month is zero-based on the wire: 0 is written and January is read back.
        edit("dateedit", "D1-A15", "Due Date", "January 31, 2025", "year", "2025", "month", "0", "day", "31");
        // Writes 2024-01-31 under a fresh lock and then locks again, so the reply's editableValue
        // can be compared: its min must have the same month as the value just written, before the
        // attribute is blanked.
        lock("datetimeedit", "D1-A15");
        write("dateedit", "D1-A15", false, "year", "2024", "month", "0", "day", "31");
        JSONObject due = lock("datetimeedit", "D1-A15").getJSONObject("editableValue");
        assertEquals(due.toString(), due.getJSONObject("min").get("month"), due.getJSONObject("value").get("month"));
        write("dateedit", "D1-A15", true, "year", "2024", "month", "0", "day", "31");
        // Month 1 reads back as 02, and hours, minutes and seconds come back zero-padded.
        edit("datetimeedit", "D1-A16", "Reviewed At", "2025/02/03 09:05:07", "year", "2025", "month", "1", "day",
            "3", "hours", "9", "minutes", "5", "seconds", "7");

        // Object Text is offered for editing as HTML wrapped in a div, but is written and read
        // back as plain text. It is then restored to its original sentence rather than blanked.
        JSONObject text = lock("textedit", "D1-A4");
        assertEquals("<div>The system shall export reports as PDF.</div>",
            text.getJSONObject("editableValue").getString("value"));
        write("textedit", "D1-A4", false, "value", "The system shall export reports as PDF/A.");
        assertEquals("The system shall export reports as PDF/A.", value("Object Text"));
        lock("textedit", "D1-A4");
        write("textedit", "D1-A4", false, "value", "The system shall export reports as PDF.");

        // Priority is put back to Low by its name rather than its index. Every attribute that edit
        // blanked must then read empty once a multi-value list's [] is removed.
        lock("singlevalueenumedit", "D1-A11");
        write("singlevalueenumedit", "D1-A11", false, "value", "Low");
        for (String blanked : new String[] {"Short Title", "Effort", "Weight", "Owner", "Platforms", "Due Date",
            "Reviewed At"}) {
            assertEquals(blanked, "", value(blanked).replace("[]", ""));
        }
    }

    /**
     * A locked object reports who holds the lock; a value the repository refuses, or of the wrong type, is
     * reported as an error; an editor cannot lock in the reviewer package, nor an object that does not exist.
     */
    @Test
    public void reportsLocksAndRefusals() throws Exception {
        // While anna holds the Short Title lock, bert's lockForEdit comes back with held false and
        // a message naming anna; anna then releases the lock.
        lock("stringedit", "D1-A18");
        DwaClient bert = DwaClient.loggedIn("bert", "bert123");
        JSONObject refused = bert.object("stringedit/lockForEdit", "objectGuid", OBJECT, "attrDefGuid",
            DwaClient.guid("D1-A18"));
        assertEquals("false", refused.getJSONObject("lock").getString("held"));
        assertTrue(refused.toString(), refused.getJSONObject("lock").getString("message")
            .startsWith("The object cannot be locked for editing: anna holds the lock since "));
        anna.object("stringedit/releaseLock", "objectGuid", OBJECT);

        // The Owner editor refuses the user name nobody with EDIT_DATA_ERROR, and the lock is
        // still released.
        lock("usernameedit", "D1-A17");
        JSONObject nobody = anna.object("usernameedit/writeValueAndReleaseLock", "objectGuid", OBJECT,
            "attrDefGuid", DwaClient.guid("D1-A17"), "value", "nobody", "valueBlank", "false");
        assertEquals("EDIT_DATA_ERROR", nobody.getJSONObject("failureReason").getString("msgKey"));
        assertEquals("false", nobody.getJSONObject("lock").getString("held"));

        // A value that is not a number fails in the controller with CONTROLLER_TYPE_ERROR, and the
        // lock is then released by hand. 5000 is a number but is refused with EDIT_DATA_ERROR.
        lock("integeredit", "D1-A13");
        JSONObject notANumber = anna.object("integeredit/writeValueAndReleaseLock", "objectGuid", OBJECT,
            "attrDefGuid", DwaClient.guid("D1-A13"), "value", "many", "valueBlank", "false");
        assertEquals("CONTROLLER_TYPE_ERROR", notANumber.getJSONObject("failureReason").getString("msgKey"));
        anna.object("integeredit/releaseLock", "objectGuid", OBJECT);
        lock("integeredit", "D1-A13");
        JSONObject outOfRange = anna.object("integeredit/writeValueAndReleaseLock", "objectGuid", OBJECT,
            "attrDefGuid", DwaClient.guid("D1-A13"), "value", "5000", "valueBlank", "false");
        assertEquals("EDIT_DATA_ERROR", outOfRange.getJSONObject("failureReason").getString("msgKey"));

        // The date editor's own lockForEdit on Due Date is refused, which is why edit locks it
        // through datetimeedit.
        JSONObject dateLock = anna.object("dateedit/lockForEdit", "objectGuid", OBJECT, "attrDefGuid",
            DwaClient.guid("D1-A15"));
        assertEquals("EDIT_DATA_ERROR", dateLock.getJSONObject("failureReason").getString("msgKey"));
        // M4-99 names no object, so the lock fails with OBJECT_NOT_FOUND.
        JSONObject missing = anna.object("stringedit/lockForEdit", "objectGuid", DwaClient.guid("M4-99"),
            "attrDefGuid", DwaClient.guid("D1-A18"));
        assertEquals("OBJECT_NOT_FOUND", missing.getJSONObject("failureReason").getString("msgKey"));

        // In the Review package the lock request gets HTTP 500 rather than a JSON failure, so the
        // raw post and its status code are used.
        anna.object("currentuser/setUserPackage", "pack", "Review");
        assertEquals(500, anna.post("/json/stringedit/lockForEdit", "objectGuid", OBJECT, "attrDefGuid",
            DwaClient.guid("D1-A18")).statusCode());
    }

    /**
     * Bert's open session shows the Short Title anna writes, on its next read of the object's attributes and
     * of its document's page, and shows it blank again once she blanks it.
     */
    @Test
    public void anOpenSessionSeesAValueWrittenInAnother() throws Exception {
        // shortTitle joins the attribute value and the page cell with a space. A single space
        // means both are blank, and "PDF export PDF export" means both show the new value.
        DwaClient bert = DwaClient.loggedIn("bert", "bert123");
        assertEquals(" ", shortTitle(bert));
        lock("stringedit", "D1-A18");
        write("stringedit", "D1-A18", false, "value", "PDF export");
        // Waits before bert's next read; the assertion after it depends on this delay.
        Thread.sleep(500);
        assertEquals("PDF export PDF export", shortTitle(bert));
        lock("stringedit", "D1-A18");
        write("stringedit", "D1-A18", true, "value", "PDF export");
        Thread.sleep(500);
        assertEquals(" ", shortTitle(bert));
    }

    /**
     * A discussion added to an object, commented, closed and reopened, listed with its comments, and
     * deleted; on a baselined object those created later are left out before-only; a discussion that does not exist cannot be commented, nor one added to an object that does not exist.
     */
    @Test
    public void discussesAnObject() throws Exception {
        // Row 1 of M5's page gives the decorated guid that every discussion call on this object
        // uses.
        String object = decorated(anna, DwaClient.guid("M5"), 1);
        JSONObject added = anna.object("discussions/addDiscussion", "objectGuid", object, "documentGuid",
            DwaClient.guid("M5"), "summary", "Which machine?", "comment", "Which machine is cold enough?");
        assertEquals("true", added.getString("success"));
        String discussion = added.getString("discussionId");
        try {
            assertEquals("true", anna.object("discussions/addComment", "objectGuid", object, "discussionGuid",
                discussion, "comment", "Any machine off for an hour.").getString("success"));
            anna.object("discussions/changeDiscussionStatus", "objectGuid", object, "discussionGuid", discussion,
                "status", "closed", "comment", "Settled.");
            JSONObject listed = anna.object("discussions/getDiscussions", "objectId", object).getJSONArray("discs")
                .getJSONObject(0);
            assertEquals("Which machine?", listed.getString("summary"));
            assertEquals("closed", listed.getString("status"));
            // Three comments: the opening one, the one added, and the one given with the close.
            assertEquals(3, listed.getInt("commentsCount"));
            anna.object("discussions/changeDiscussionStatus", "objectGuid", object, "discussionGuid", discussion,
                "status", "open", "comment", "Reopened.");
            JSONArray comments = anna.object("discussions/getComments", "discussionId", discussion, "objectId",
                object).getJSONArray("commentsArray");
            // Reopening adds a fourth comment. They are listed in order, so index 1 is the comment
            // added first after the opening.
            assertEquals(4, comments.size());
            assertEquals("Any machine off for an hour.", comments.getJSONObject(1).getString("comment"));
            assertEquals("open", anna.object("discussions/getDiscussions", "objectId", object).getJSONArray("discs")
                .getJSONObject(0).getString("status"));
        } finally {
            // Deleting in finally keeps the object free of this discussion even when an assertion
            // above fails.
            assertEquals("true", anna.object("discussions/deleteDiscussion", "discussionGuid", discussion)
                .getString("success"));
        }
        assertTrue(anna.object("discussions/getDiscussions", "objectId", object).getJSONArray("discs").isEmpty());

        // M4-4 in decorated form. With beforeOnly true, none of its discussions are listed; with
        // false, one is listed with permissions m--.
        String released = DwaClient.guid("M4-4") + ":1:{1,0}";
        assertTrue(anna.object("discussions/getDiscussions", "objectId", released, "beforeOnly", "true")
            .getJSONArray("discs").isEmpty());
        assertEquals("m--", anna.object("discussions/getDiscussions", "objectId", released, "beforeOnly", "false")
            .getJSONArray("discs").getJSONObject(0).getString("permissions"));

        // An unknown discussion guid gives success false.
        JSONObject noDiscussion = anna.object("discussions/addComment", "objectGuid", object, "discussionGuid",
            DwaClient.guid("M5-2X77"), "comment", "Lost?");
        assertEquals("false", noDiscussion.getString("success"));
        JSONObject noObject = anna.object("discussions/addDiscussion", "objectGuid", DwaClient.guid("M5-99") + ":{1,1}",
            "documentGuid", DwaClient.guid("M5"), "summary", "Lost?", "comment", "Lost?");
        // The failed add still returns a discussionId, and it equals the object's guid without its
        // decoration.
        assertEquals(DwaClient.guid("M5-99"), noObject.getString("discussionId"));
        assertEquals("OBJECT_NOT_FOUND", noObject.getJSONObject("failureReason").getString("msgKey"));
    }

    /**
     * The decorated guid of an object of a document as its page gives it.
     */
    private static String decorated(DwaClient client, String document, int index) throws Exception {
        // fetchCount 2 fetches two rows, so the index passed here is 0 or 1.
        return client.object("documentnode/getPage", "documentGuid", document, "fetchCount", "2")
            .getJSONObject("pageData").getJSONArray("viewPart").getJSONObject(index).getString("guid");
    }

    private void edit(String editor, String definition, String attribute, String newValue, String... value)
        throws Exception {
        // For dateedit the lock is taken with datetimeedit, since dateedit's own lockForEdit is
        // refused.
        lock(editor.equals("dateedit") ? "datetimeedit" : editor, definition);
        write(editor, definition, false, value);
        assertEquals(attribute, newValue, value(attribute));
        lock(editor.equals("dateedit") ? "datetimeedit" : editor, definition);
        // The second lock is needed because each write releases the lock; the blanking write sends
        // the same pairs with valueBlank true.
        write(editor, definition, true, value);
    }

    private JSONObject lock(String editor, String definition) throws Exception {
        JSONObject locked = anna.object(editor + "/lockForEdit", "objectGuid", OBJECT, "attrDefGuid",
            DwaClient.guid(definition));
        // The whole reply is the assertion message, so a refused lock shows its failureReason.
        assertEquals(locked.toString(), "true", locked.getJSONObject("lock").getString("held"));
        return locked;
    }

    private void write(String editor, String definition, boolean blank, String... value) throws Exception {
        // Six fixed strings come before the editor's pairs; for example, two pairs (four strings)
        // make an array of ten.
        String[] fields = new String[value.length + 6];
        fields[0] = "objectGuid";
        fields[1] = OBJECT;
        fields[2] = "attrDefGuid";
        fields[3] = DwaClient.guid(definition);
        fields[4] = "valueBlank";
        fields[5] = Boolean.toString(blank);
        System.arraycopy(value, 0, fields, 6, value.length);
        JSONObject written = anna.object(editor + "/writeValueAndReleaseLock", fields);
        // Every write must end with the lock released and with no success key in the reply.
        assertEquals(written.toString(), "false", written.getJSONObject("lock").getString("held"));
        assertTrue(written.toString(), !written.has("success"));
    }

    /** The object's Short Title in the client's session: in its attributes, then in its document's planning view. */
    private static String shortTitle(DwaClient client) throws Exception {
        // Of six rows fetched from view M4-V2, row 5 is the object. Its last cell is taken as the
        // Short Title, with HTML tags stripped.
        JSONArray cells = client.object("documentnode/getPage", "documentGuid", DwaClient.guid("M4"), "viewGuid",
            DwaClient.guid("M4-V2"), "fetchCount", "6").getJSONObject("pageData").getJSONArray("viewPart")
            .getJSONObject(5).getJSONArray("attributes");
        return DwaBrowsingTest.byId(client.object("node/getAttributes", "objectGuid", OBJECT).getJSONObject("Attributes")
            .getJSONObject("User").getJSONArray("values"), "Short Title").getString("value") + " "
            + cells.getString(cells.size() - 1).replaceAll("<[^>]*>", "");
    }

    private String value(String attribute) throws Exception {
        // DwaBrowsingTest.byId picks the entry named attribute from the User attribute list.
        return DwaBrowsingTest.byId(anna.object("node/getAttributes", "objectGuid", OBJECT).getJSONObject("Attributes")
            .getJSONObject("User").getJSONArray("values"), attribute).getString("value");
    }
}
