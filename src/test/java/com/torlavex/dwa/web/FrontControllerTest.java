/*
 * Drives each legacy door function at /dwa/festival/doors through one logged-in DwaClient session,
 * posting form fields and parsing the JSON answers. The single test runs the calls in a fixed
 * order: the object guid read from getPage feeds the discussion calls, and closeSession ends the
 * session, so it must come last. The helpers legacy, object and array all go through the anna
 * field, which is only set inside the test. The class is skipped when no program is listening.
 */
package com.torlavex.dwa.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy FrontController at /dwa/festival/doors/&lt;function&gt;: the data jobs of /dwa by their older door,
 * each function answered from the sample repository.
 */
public class FrontControllerTest {

    /**
     * With guid's prefix this is "AB7e51-M4", document 4 of the sample repository.
     */
    private static final String DOCUMENT = DwaClient.guid("M4");

    /**
     * Null until the test logs in; legacy dereferences it, so no helper works before that.
     */
    private DwaClient anna;

    @BeforeClass
    public static void started() {
        DwaClient.assumeStarted();
    }

    /** Each function of the legacy controller, the session's last; a document that does not exist is not found. */
    @Test
    public void answersEachFunction() throws Exception {
        // Logs in to the editor package, so the second setPackage puts the session back where it
        // began.
        anna = DwaClient.loggedIn("anna", "anna123");
        assertEquals("anna", object("getUserInfo").getString("user"));
        assertEquals(30, object("getHttpJsonTimeOut").getInt("timeout"));
        assertEquals("Review", object("setPackage", "pack", "Review").getString("pack"));
        assertEquals("Edit", object("setPackage", "pack", "Edit").getString("pack"));

        assertEquals(DwaClient.guid("D1"), array("getDatabaseRoot").getJSONObject(0).getString("guid"));
        assertEquals("Alpha Project", array("getProjects", "rootGuid", DwaClient.guid("D1")).getJSONObject(0)
            .getString("mainAttribute"));
        // D1 has two children in the sample data.
        assertEquals(2, array("getChildren", "parentGuid", DwaClient.guid("D1")).size());
        JSONArray values = object("getAttributes", "objectGuid", DwaClient.guid("M4-4")).getJSONObject("Attributes")
            .getJSONObject("User").getJSONArray("values");
        assertEquals("The system shall start within 10 seconds.", DwaBrowsingTest.byId(values, "Object Text")
            .getString("value"));

        // The guid of the first view part is the object guid followed by ":{" and more text; the
        // whole string is reused as objectGuid for the discussion calls below.
        JSONObject page = object("getPage", "documentGuid", DOCUMENT, "fetchCount", "2", "reloadViewStructure", "true");
        assertEquals("Standard view", page.getJSONArray("viewList").getJSONObject(0).getString("name"));
        String object = page.getJSONObject("pageData").getJSONArray("viewPart").getJSONObject(0).getString("guid");
        assertTrue(object, object.startsWith(DwaClient.guid("M4-1") + ":{"));
        // A missing document still answers 200, since object asserts it, and carries its reason as
        // failureReason.msgKey.
        assertEquals("MODULE_NOT_FOUND", object("getPage", "documentGuid", DwaClient.guid("M99"))
            .getJSONObject("failureReason").getString("msgKey"));

        // Searching forward from M4-1 and backward from M4-8 both land on M4-5, the match for
        // "log" between them.
        assertEquals(DwaClient.guid("M4-5"), object("findNext", "documentGuid", DOCUMENT, "searchTerm", "log",
            "startGuid", DwaClient.guid("M4-1")).getString("guid"));
        assertEquals(DwaClient.guid("M4-5"), object("findPrevious", "documentGuid", DOCUMENT, "searchTerm", "log",
            "startGuid", DwaClient.guid("M4-8")).getString("guid"));
        // A start object in another document (M5) yields a JSON null guid rather than an error.
        assertTrue(object("findNext", "documentGuid", DOCUMENT, "searchTerm", "log", "startGuid",
            DwaClient.guid("M5-2")).getJSONObject("guid").isNullObject());
        JSONArray links = object("getLinkEndpoints", "objectGuid", DwaClient.guid("M4-4")).getJSONArray("items");
        assertEquals(DwaClient.guid("M5-2"), links.getJSONObject(0).getJSONArray("children").getJSONObject(0)
            .getString("guid"));
        assertEquals("OUT", links.getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("direction"));

        // The URN of M4-4 is read and then turned back into the same guid, the document and the
        // object.
        String urn = object("getUrnFromGuid", "guid", DwaClient.guid("M4-4")).getString("urn");
        assertEquals(DwaClient.guid("M4-4"), object("getGuidFromUrn", "urn", urn).getString("guid"));
        assertEquals(DOCUMENT, object("openDocFromUrn", "urn", urn).getString("docGuid"));
        assertEquals(DOCUMENT, object("openDocFromUrn", "urn", "urn:torlavex:ers-sample:M4").getString("docGuid"));
        assertEquals(DwaClient.guid("M4-4"), object("interpretURN", "urn", urn).getString("objectGuid"));
        // The URL is the repository URL from the settings file with objectGuid and view query
        // fields; the view guid M4-V2 is read back.
        assertEquals(DwaClient.guid("M4-V2"), object("interpretURL", "url", DwaClient.repositoryUrl() + "?objectGuid="
            + DwaClient.guid("M4-6") + "&view=" + DwaClient.guid("M4-V2")).getString("viewGuid"));
        assertEquals(DwaClient.guid("M4-5"), object("interpretAbsoluteNumber", "documentGuid", DOCUMENT, "absNo", "SR5")
            .getString("objectGuid"));

        String discussion = object("addDiscussion", "objectGuid", object, "documentGuid", DOCUMENT, "summary", "Why?",
            "comment", "Why ten seconds?").getString("discussionId");
        assertEquals("true", object("addComment", "objectGuid", object, "discussionGuid", discussion, "comment",
            "The users asked.").getString("success"));
        assertEquals("true", object("changeDiscussionStatus", "objectGuid", object, "discussionGuid", discussion,
            "status", "closed", "comment", "Settled.").getString("success"));
        assertEquals("closed", object("getDiscussions", "objectId", object).getJSONArray("discs").getJSONObject(0)
            .getString("status"));
        // Three comments: the one given with addDiscussion, the one from addComment and the one
        // with the status change.
        assertEquals(3, object("getComments", "discussionId", discussion, "objectId", object)
            .getJSONArray("commentsArray").size());
        assertEquals("true", object("deleteDiscussion", "discussionGuid", discussion).getString("success"));

        // Must run last: after closeSession the next call is redirected (302) to the login page
        // instead of answered.
        assertEquals("close session invoked", legacy("closeSession").body().trim());
        assertEquals(302, legacy("getUserInfo").statusCode());
    }

    /**
     * Posts form fields with anna's session cookie and returns the raw response, with no status
     * check.
     */
    private HttpResponse<String> legacy(String function, String... fields) throws Exception {
        return anna.post("/festival/doors/" + function, fields);
    }

    /**
     * Fails with the body in the message unless the status is 200, then parses the body as a JSON
     * object.
     */
    private JSONObject object(String function, String... fields) throws Exception {
        HttpResponse<String> response = legacy(function, fields);
        assertEquals(function + ": " + response.body(), 200, response.statusCode());
        return JSONObject.fromObject(response.body());
    }

    /**
     * Same check as object; the cast fails if the answer is not a JSON array.
     */
    private JSONArray array(String function, String... fields) throws Exception {
        HttpResponse<String> response = legacy(function, fields);
        assertEquals(function + ": " + response.body(), 200, response.statusCode());
        return (JSONArray) JSONSerializer.toJSON(response.body());
    }
}
