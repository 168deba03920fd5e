package com.torlavex.dwa.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /dwa browsing the sample repository (stubs/repository-server) through the started program's
 * controllers and JSON views: the explorer tree, an object's attributes, a document's pages, views, outline, row
 * headings, finds and links, the addresses of objects, and a picture from the attachments servlet.
 */
public class DwaBrowsingTest {

    private static final String DOCUMENT = DwaClient.guid("M4");

    private DwaClient anna;

    @BeforeClass
    public static void started() {
        DwaClient.assumeStarted();
    }

    @Before
    public void logIn() throws Exception {
        // Each test logs in afresh, so a call can be the first of its session, as listsTheProjects
        // requires.
        anna = DwaClient.loggedIn("anna", "anna123");
    }

    /** The root of the user's repository. */
    @Test
    public void givesTheRepositoryRoot() throws Exception {
        JSONArray root = anna.array("repository/getDatabaseRoot");
        assertEquals(1, root.size());
        assertEquals("Sample Database", root.getJSONObject(0).getString("mainAttribute"));
        assertEquals("DATABASE", root.getJSONObject(0).getString("moduleType"));
        assertEquals(DwaClient.guid("D1"), root.getJSONObject(0).getString("guid"));
    }

    /** The projects of the repository, as the first call of a fresh login. */
    @Test
    public void listsTheProjects() throws Exception {
        JSONArray projects = anna.array("repository/getProjects", "rootGuid", DwaClient.guid("D1"));
        assertEquals(1, projects.size());
        assertEquals("Alpha Project", projects.getJSONObject(0).getString("mainAttribute"));
        assertEquals("PROJECT", projects.getJSONObject(0).getString("moduleType"));
    }

    /**
     * The children of a folder, sorted, a document's with its baseline summary and decorated guid; a folder
     * that does not exist is reported as deleted.
     */
    @Test
    public void listsTheChildrenOfAFolder() throws Exception {
        JSONArray children = anna.array("node/getChildren", "parentGuid", DwaClient.guid("F2"));
        assertEquals("Archive", children.getJSONObject(0).getString("mainAttribute"));
        JSONObject document = children.getJSONObject(1);
        assertEquals("System Requirements", document.getString("mainAttribute"));
        assertEquals("DOCUMENT", document.getString("moduleType"));
        // A document listed as a child carries a decorated guid: its own id followed by a braced
        // hex and decimal pair. It is therefore matched by pattern and not compared to DOCUMENT.
        assertTrue(document.getString("guid"), document.getString("guid").matches("AB7e51-M4:\\{[0-9a-f]+,[0-9]+\\}"));
        assertEquals("BASELINE_SUMMARY", children.getJSONObject(2).getString("moduleType"));
        assertEquals("Baselines (1)", children.getJSONObject(2).getString("baselineSummaryTitle"));

        // A document's children are its baselines.
        JSONArray baselines = anna.array("node/getChildren", "parentGuid", DOCUMENT);
        assertEquals("Release 1", baselines.getJSONObject(0).getString("baselineName"));

        // A folder that does not exist is reported as soft-deleted, not as not found.
        JSONObject missing = anna.object("node/getChildren", "parentGuid", DwaClient.guid("F99"));
        assertEquals("false", missing.getString("success"));
        assertEquals("CONTAINER_SOFT_DELETED", missing.getJSONObject("failureReason").getString("msgKey"));
    }

    /** An object's attributes by group, with their editors; an object that does not exist has none. */
    @Test
    public void givesTheAttributesOfAnObject() throws Exception {
        // An empty viewGuid is passed here, while the call for the missing object below leaves it
        // out.
        JSONObject attributes = anna.object("node/getAttributes", "objectGuid", DwaClient.guid("M4-4"), "viewGuid", "")
            .getJSONObject("Attributes");
        JSONObject effort = byId(attributes.getJSONObject("User").getJSONArray("values"), "Effort");
        assertEquals("16", effort.getString("value"));
        assertEquals(DwaClient.guid("D1-A13"), effort.getString("attributeGuid"));
        assertTrue(effort.getBoolean("editable"));
        JSONObject priority = byId(attributes.getJSONObject("User").getJSONArray("values"), "Priority");
        // An attribute of type E carries a domain whose entries have labels.
        assertEquals("E", priority.getString("type"));
        assertEquals("High", priority.getJSONArray("domain").getJSONObject(0).getString("label"));
        assertEquals("anna", byId(attributes.getJSONObject("System").getJSONArray("values"), "Created By")
            .getString("value"));

        JSONObject missing = anna.object("node/getAttributes", "objectGuid", DwaClient.guid("M4-99"));
        // An unknown object still has its id echoed back, with an empty Attributes.
        assertEquals(DwaClient.guid("M4-99"), missing.getString("objectId"));
        assertTrue(missing.getJSONObject("Attributes").isEmpty());
    }

    /**
     * A page of a document in its default view, the page holding a target object with the view list, and
     * a page of its baseline; a target that does not exist gives the page error.
     */
    @Test
    public void givesAPageOfADocument() throws Exception {
        JSONObject page = anna.object("documentnode/getPage", "documentGuid", DOCUMENT, "startIndex", "0",
            "fetchCount", "3");
        assertEquals("true", page.getString("success"));
        assertEquals("System Requirements", page.getString("documentName"));
        JSONObject data = page.getJSONObject("pageData");
        // estimatedViewSize counts the whole view, 8 rows, while viewPart holds only the 3
        // fetched.
        assertEquals(8, data.getInt("estimatedViewSize"));
        assertEquals(3, data.getJSONArray("viewPart").size());
        JSONObject first = data.getJSONArray("viewPart").getJSONObject(0);
        assertTrue(first.getString("guid").startsWith(DwaClient.guid("M4-1") + ":{"));
        assertTrue(first.getJSONArray("attributes").getString(4).contains("Introduction"));

        JSONObject target = anna.object("documentnode/getPage", "documentGuid", DOCUMENT, "targetGuid",
            DwaClient.guid("M4-8"), "fetchCount", "2", "reloadViewStructure", "true", "beforeOnly", "true");
        JSONArray parts = target.getJSONObject("pageData").getJSONArray("viewPart");
        assertTrue(parts.getJSONObject(parts.size() - 1).getString("guid").startsWith(DwaClient.guid("M4-8") + ":"));
        assertEquals("Standard view", target.getJSONArray("viewList").getJSONObject(0).getString("name"));
        // The view list here has Planning view at index 2, while getViewList below has it at index
        // 1.
        assertEquals("Planning view", target.getJSONArray("viewList").getJSONObject(2).getString("name"));

        // The baseline's guid is taken from the document's children, not built from DOCUMENT.
        String baseline = anna.array("node/getChildren", "parentGuid", DOCUMENT).getJSONObject(0).getString("guid");
        JSONObject released = anna.object("documentnode/getPage", "documentGuid", baseline, "fetchCount", "2",
            "beforeOnly", "false");
        assertEquals("true", released.getString("baselined"));
        assertEquals("System Requirements [Release 1]", released.getString("documentName"));

        JSONObject missing = anna.object("documentnode/getPage", "documentGuid", DOCUMENT, "targetGuid",
            DwaClient.guid("M4-99"), "fetchCount", "2");
        assertEquals("false", missing.getString("success"));
        assertEquals("OBJECT_NOT_FOUND", missing.getJSONObject("failureReason").getString("msgKey"));
    }

    /** The views of a document and a view's header; a document that does not exist gives the error. */
    @Test
    public void listsTheViewsAndAViewsHeader() throws Exception {
        JSONArray views = anna.array("documentnode/getViewList", "moduleGuid", DOCUMENT);
        assertEquals(3, views.size());
        assertEquals("Planning view", views.getJSONObject(1).getString("viewName"));
        // One of the three views has an empty viewGuid.
        assertEquals("", views.getJSONObject(2).getString("viewGuid"));

        JSONObject header = anna.object("documentnode/getViewHeader", "moduleGuid", DOCUMENT, "viewGuid",
            views.getJSONObject(1).getString("viewGuid"));
        assertEquals("System Requirements", header.getString("documentName"));
        JSONArray columns = header.getJSONArray("columns");
        assertEquals("Effort", columns.getJSONObject(4).getString("columnName"));

        JSONObject missing = anna.object("documentnode/getViewHeader", "moduleGuid", DwaClient.guid("M99"));
        assertEquals("false", missing.getString("success"));
    }

    /** The outline of a document; a document that does not exist has no headings. */
    @Test
    public void givesTheOutline() throws Exception {
        JSONObject outline = anna.object("documentnode/getHierarchy", "moduleGuid", DOCUMENT);
        assertEquals("3,0,0,0", outline.getString("outline"));
        JSONObject heading = outline.getJSONArray("headings").getJSONObject(1);
        assertEquals(DwaClient.guid("M4-3"), heading.getString("guid"));
        assertEquals("Functional requirements", heading.getString("text"));
        assertEquals("2", heading.getString("paragraphNumber"));

        JSONObject missing = anna.object("documentnode/getHierarchy", "moduleGuid", DwaClient.guid("M99"));
        // A document that does not exist gives no outline key at all, and an empty heading list.
        assertFalse(missing.has("outline"));
        assertTrue(missing.getJSONArray("headings").isEmpty());
    }

    /** The heading a row is under. */
    @Test
    public void givesTheHeadingOfARow() throws Exception {
        assertEquals(DwaClient.guid("M4-7"), anna.object("documentnode/getRowHeadingGuid", "moduleGuid", DOCUMENT,
            "rowGuid", DwaClient.guid("M4-8")).getString("headingGuid"));
    }

    /** Find next and previous; a term found nowhere is no match. */
    @Test
    public void findsNextAndPrevious() throws Exception {
        JSONObject next = anna.object("documentnode/findNext", "documentGuid", DOCUMENT, "searchTerm", "PDF",
            "startGuid", DwaClient.guid("M4-1"));
        assertTrue(next.getBoolean("matched"));
        assertEquals(DwaClient.guid("M4-6"), next.getString("guid"));
        JSONObject previous = anna.object("documentnode/findPrevious", "documentGuid", DOCUMENT, "searchTerm",
            "log", "startGuid", DwaClient.guid("M4-8"), "matchCase", "true");
        assertEquals(DwaClient.guid("M4-5"), previous.getString("guid"));
        assertFalse(anna.object("documentnode/findNext", "documentGuid", DOCUMENT, "searchTerm", "nowhere at all",
            "startGuid", DwaClient.guid("M4-1")).getBoolean("matched"));
        // With endGuid M4-4 the search stops before M4-6, the first match for PDF, and guid comes
        // back as JSON null.
        assertTrue(anna.object("documentnode/findNext", "documentGuid", DOCUMENT, "searchTerm", "PDF", "startGuid",
            DwaClient.guid("M4-1"), "endGuid", DwaClient.guid("M4-4")).getJSONObject("guid").isNullObject());
    }

    /** The far ends of an object's links, in other documents and outside. */
    @Test
    public void givesTheLinkEndpoints() throws Exception {
        JSONArray items = anna.object("documentnode/getLinkEndpoints", "objectGuid", DwaClient.guid("M4-4"))
            .getJSONArray("items");
        assertEquals("Test Specification", items.getJSONObject(0).getString("name"));
        JSONObject in = items.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals(DwaClient.guid("M5-2"), in.getString("guid"));
        assertEquals("IN", in.getString("direction"));
        JSONObject external = items.getJSONObject(1).getJSONArray("children").getJSONObject(0);
        // An external link's end has its URL as guid, marked by isURL.
        assertEquals("http://127.0.0.1/norms/startup", external.getString("guid"));
        assertTrue(external.getBoolean("isURL"));
    }

    /**
     * A URN from a guid and back (a document's too), a document opened from a URN, and a URL, a URN and an
     * absolute number resolved; a folder's URL and an absolute number of no object are refused.
     */
    @Test
    public void resolvesAddresses() throws Exception {
        String urn = anna.object("repository/getUrnFromGuid", "guid", DwaClient.guid("M4-4")).getString("urn");
        assertEquals("urn:torlavex:ers-sample:M4-4", urn);
        assertEquals(DwaClient.guid("M4-4"), anna.object("repository/getGuidFromUrn", "urn", urn).getString("guid"));
        // A URN without an object part names the document itself and maps to the undecorated
        // DOCUMENT.
        assertEquals(DOCUMENT, anna.object("repository/getGuidFromUrn", "urn", "urn:torlavex:ers-sample:M4")
            .getString("guid"));
        // openDocFromUrn gives the containing document for an object's URN as well as for the
        // document's own.
        assertEquals(DOCUMENT, anna.object("repository/openDocFromUrn", "urn", urn).getString("docGuid"));
        assertEquals(DOCUMENT, anna.object("repository/openDocFromUrn", "urn", "urn:torlavex:ers-sample:M4")
            .getString("docGuid"));

        JSONObject object = anna.object("repository/interpretURN", "urn", urn, "view", "");
        assertEquals(DwaClient.guid("M4-4"), object.getString("objectGuid"));
        assertEquals(DOCUMENT, object.getString("documentGuid"));
        String url = DwaClient.repositoryUrl() + "?objectGuid=" + DwaClient.guid("M4-6") + "&view="
            + DwaClient.guid("M4-V2");
        JSONObject inView = anna.object("repository/interpretURL", "url", url);
        assertEquals(DwaClient.guid("M4-V2"), inView.getString("viewGuid"));
        // SR5 is M4-5's absolute number; SR55, further down, belongs to no object.
        assertEquals(DwaClient.guid("M4-5"), anna.object("repository/interpretAbsoluteNumber", "absNo", "SR5",
            "documentGuid", DOCUMENT).getString("objectGuid"));

        assertEquals("FOLDER_URL_NOT_SUPPORTED", anna.object("repository/interpretURL", "url",
            DwaClient.repositoryUrl() + "?objectGuid=" + DwaClient.guid("F2")).getJSONObject("failureReason")
            .getString("msgKey"));
        assertEquals("INVALID_ABSOLUTE_NO", anna.object("repository/interpretAbsoluteNumber", "absNo", "SR55",
            "documentGuid", DOCUMENT).getJSONObject("failureReason").getString("msgKey"));
    }

    /**
     * The picture a page shows, downloaded from the attachments servlet at the URL the page gives; an
     * attachment the object does not have and a request without its state verifier are not found, and the
     * servlet is behind the login.
     */
    @Test
    public void downloadsAPicture() throws Exception {
        String page = anna.post("/json/documentnode/getPage", "documentGuid", DOCUMENT, "fetchCount", "10").body();
        // In the page JSON the markup's quotes are escaped, so the pattern matches src=\"/dwa and
        // the group runs up to the backslash of the closing \". The /dwa prefix is left out so the
        // path can go straight to get().
        Matcher image = Pattern.compile("src=\\\\\"/dwa(/doorsattachment\\?[^\\\\]*)").matcher(page);
        assertTrue(page, image.find());
        // The link is HTML-escaped inside the markup, so &amp; must become & before it is
        // requested.
        String picture = image.group(1).replace("&amp;", "&");
        assertEquals("/doorsattachment?variant=IMAGE&obj=" + DwaClient.guid("M4-5") + "&ref=diagram&sv=1", picture);

        HttpResponse<String> downloaded = anna.get(picture);
        assertEquals(200, downloaded.statusCode());
        assertEquals("image/png", downloaded.headers().firstValue("Content-Type").get());
        // The body is read as text, so only the readable "PNG" of the header is compared; the byte
        // before it arrives as U+FFFD.
        assertTrue(downloaded.body().startsWith("\uFFFDPNG"));
        // An attachment the object lacks and a request without sv both give 404 rather than the
        // picture.
        assertEquals(404, anna.get(picture.replace("diagram", "sketch")).statusCode());
        assertEquals(404, anna.get(picture.replace("&sv=1", "")).statusCode());
        // A client that has not logged in is redirected with 302 instead of being served.
        assertEquals(302, new DwaClient().get(picture).statusCode());
    }

    /**
     * The failure message holds the id and the whole array, so it shows which attributes were
     * there.
     */
    static JSONObject byId(JSONArray values, String attributeId) {
        for (int i = 0; i < values.size(); i++) {
            if (attributeId.equals(values.getJSONObject(i).getString("attributeId"))) {
                return values.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + attributeId + " in " + values);
    }
}
