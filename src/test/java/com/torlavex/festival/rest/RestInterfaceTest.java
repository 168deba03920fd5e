/*
 * Calls a running program over HTTP, logging in through the login form before each test. The
 * client keeps cookies but never follows redirects, so both the login's 302 and the redirect of a
 * request without cookies can be asserted. Every test is skipped when nothing listens on the port.
 * The tests that create folders or documents give them unique names from System.nanoTime() and
 * delete them at the end, so repeated runs against the same sample repository do not collide. The
 * helpers build paths with URL-encoded URNs, Atom entries and import documents, and pull titles
 * out with regexes. page() reads a document's first page over JSON and reduces each row to plain
 * text.
 */
package com.torlavex.festival.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The started program's /dwa/rest (./start.sh, on 127.0.0.1:${DWA_PORT:-8080}) as an Atom
 * client calls it, logged in through the login form: the service document, the hierarchy of the sample repository,
 * a document imported and read back, its attachment map and a picture uploaded. Skipped when no program is started.
 */
public class RestInterfaceTest {

    /**
     * The port comes from the DWA_PORT environment variable and defaults to 8080.
     */
    static final String BASE = "http://127.0.0.1:" + (System.getenv("DWA_PORT") == null ? "8080" : System.getenv("DWA_PORT"))
        + "/dwa";
    /**
     * A picture as Base64 text, sent as the body of the attachment upload.
     */
    static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAF0lEQVR4nGM4ISeHFTFQUQKH+AkqSgAAZj9BAVlq53UAAAAASUVORK5CYII=";

    /**
     * The CookieManager keeps the session cookie set by the login for the later requests of the
     * same test.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeClass
    public static void started() {
        // Only opens and closes a connection to see whether anything listens on the port.
        try (Socket probe = new Socket("127.0.0.1", URI.create(BASE).getPort())) {
            // the program answers
        } catch (Exception e) {
            // An assumption that fails in @BeforeClass marks every test of the class as skipped
            // instead of failed.
            Assume.assumeNoException("the program is not started", e);
        }
    }

    @Before
    public void login() throws Exception {
        // The repository's URN is percent-encoded, as the form body requires.
        HttpResponse<String> login = send("POST", "/j_spring_security_check", "application/x-www-form-urlencoded",
            "j_username=anna&j_password=anna123&dwa_repository_value=urn%3Atorlavex%3Aers-sample");
        assertEquals(302, login.statusCode());
        // A failed login also answers 302, so success is judged by the Location not pointing at a
        // login error.
        assertFalse(login.headers().firstValue("Location").get().contains("login_error"));
    }

    HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
        // Absolute URLs taken from Location headers or the attachment map are used as they are;
        // other paths are appended to BASE.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BASE + path));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // method() always needs a body publisher, so a null body becomes an empty one.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The path of an item of the sample repository in a collection, e.g. ("hierarchy", "F2", ".entry"). */
    static String path(String collection, String item, String suffix) {
        // URLEncoder turns ':' into %3A, so ("hierarchy", "F2", ".entry") gives
        // /rest/hierarchy/urn%3Atorlavex%3Aers-sample%3AF2.entry.
        return "/rest/" + collection + "/" + URLEncoder.encode("urn:torlavex:ers-sample:" + item, StandardCharsets.UTF_8)
            + suffix;
    }

    static String entry(String title, String nodeType) {
        // A null nodeType leaves out the node-type element; the folder test relies on this to get
        // a FOLDER, and passes "PROJECT" to get a project.
        return "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:doors='http://www.torlavex.com/rdm/doors-syntax'>"
            + "<id>urn:torlavex:new</id><title>" + title + "</title><updated>2024-01-01T00:00:00Z</updated>"
            + "<author><name>anna</name></author><content>" + title + "</content>"
            + (nodeType == null ? "" : "<doors:node-type>" + nodeType + "</doors:node-type>") + "</entry>";
    }

    /** "title node-type" of each entry of a feed, or of the entry. */
    static String titles(String atom) {
        StringBuilder titles = new StringBuilder();
        // Without DOTALL, '.' does not match line breaks, so an entry's start, its text title and
        // its node type must all be on one line. The lazy match pairs each title with the next
        // node type made only of capitals and underscores.
        Matcher m = Pattern.compile("<entry[^>]*>.*?<title type=\"text\">([^<]*)</title>.*?<doors:node-type>([A-Z_]+)<")
            .matcher(atom);
        while (m.find()) {
            // A comma goes before every pair except the first.
            titles.append(titles.length() == 0 ? "" : ", ").append(m.group(1)).append(' ').append(m.group(2));
        }
        return titles.toString();
    }

    static String match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // Fails with the whole text as the message if there is no match; otherwise returns group 1
        // of the first match.
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** A document to import into the Archive folder, with a heading, a requirement, a picture and an enumeration. */
    static String document(String name, String requirement) {
        // Every test document goes under F7, has an href made from its name and gives the
        // requirement the enumeration value 'l'.
        return "<?xml version='1.0'?><base:document xmlns:base='http://jazz.net/xmlns/alm/rm/Base/v0.1'"
            + " xmlns:h='http://www.w3.org/TR/REC-html40' xmlns:style='http://schema.ibm.com/rdm/2008/attribute/style'"
            + " xmlns:Attribute='http://schema.ibm.com/rdm/2008/Attribute' base:parentLocation='urn:torlavex:ers-sample:F7'"
            + " base:name='" + name + "' base:href='http://127.0.0.1/composer/" + name + "'>"
            + "<base:description><h:p>Imported by a test</h:p></base:description>"
            + "<style:artifactAttributes><style:attributeGroupStyle namespace='ns' displayName='Req'>"
            + "<style:enumerationAttributeStyle id='prio' displayName='Priority' type='enum'>"
            + "<style:enumerationLiteralStyle id='h' displayName='High'/><style:enumerationLiteralStyle id='l' displayName='Low'/>"
            + "</style:enumerationAttributeStyle></style:attributeGroupStyle></style:artifactAttributes>"
            + "<h:body><h:h1 id='a1'>Overview</h:h1><h:p id='a2' isRequirement='true'>" + requirement
            + "<Attribute:enumerationAttribute key='ns#prio' value='l'/></h:p><h:p id='a3'>See <h:img id='pic1'/></h:p></h:body>"
            + "</base:document>";
    }

    /** The main column of each row of the first page of a document, through /dwa/json. */
    String page(String item) throws Exception {
        // The document's guid is the fixed prefix AB7e51- followed by the item part of its URN;
        // the picture's obj value takes the same form.
        HttpResponse<String> page = send("POST", "/json/documentnode/getPage", "application/x-www-form-urlencoded",
            "documentGuid=AB7e51-" + item + "&startIndex=0&fetchCount=20");
        assertEquals(page.body(), 200, page.statusCode());
        StringBuilder rows = new StringBuilder();
        for (Object part : JSONObject.fromObject(page.body()).getJSONObject("pageData").getJSONArray("viewPart")) {
            // Column 4 of each row's attributes holds the main column's HTML.
            String main = ((JSONObject) part).getJSONArray("attributes").getString(4);
            // Heading numbers are dropped and each attachment image becomes "[picture obj ref sv]"
            // before the remaining tags are stripped. For example, an src ending
            // obj=X-4&amp;ref=pic1&amp;sv=1 becomes [picture X-4 pic1 1].
            rows.append(rows.length() == 0 ? "" : " | ").append(main.replaceAll("<span class=\"headingNum\">[^<]*</span>", "")
                .replaceAll("<img src=\"[^\"]*obj=([^&]*)&amp;ref=([^&]*)&amp;sv=([^\"]*)\"/>", "[picture $1 $2 $3]")
                .replaceAll("<[^>]*>", ""));
        }
        return rows.toString();
    }

    @Test
    public void theServiceDocumentListsTheFourCollections() throws Exception {
        // A fresh client has no login cookie, so the same request gets a redirect instead of the
        // service document.
        assertEquals(302, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/rest/atomsvc.xml")).build(),
            HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpResponse<String> service = send("GET", "/rest/atomsvc.xml", null, null);
        assertEquals(200, service.statusCode());
        for (String collection : new String[] { "hierarchy", "documents", "documentMapping", "attachments" }) {
            assertTrue(service.body(), service.body().contains("<collection href=\"/dwa/rest/" + collection + "\">"));
        }
    }

    /** The repository, the children of a folder and a folder's entry. */
    @Test
    public void theHierarchyShowsTheRepositoryAndTheChildrenOfAFolder() throws Exception {
        String root = send("GET", "/rest/hierarchy", null, null).body();
        // The first entry of the root feed is the repository itself, D1.
        assertEquals("urn:torlavex:ers-sample:D1", match("<entry[^>]*><id>([^<]*)</id>", root));
        assertEquals("Sample Database UNKNOWN", titles(root));
        // Without a suffix the feed lists F2's children, in the order asserted here.
        assertTrue(titles(send("GET", path("hierarchy", "F2", ""), null, null).body())
            .startsWith("System Requirements DOCUMENT, Archive FOLDER"));
        // The .entry suffix returns the folder's own entry rather than its children.
        assertEquals("Specifications FOLDER", titles(send("GET", path("hierarchy", "F2", ".entry"), null, null).body()));
    }

    /** A folder made, renamed and deleted, a project made. */
    @Test
    public void aFolderIsMadeRenamedAndDeletedAndAProjectMade() throws Exception {
        String name = "Drafts " + System.nanoTime();
        HttpResponse<String> made = send("POST", path("hierarchy", "P3", ""), "application/atom+xml;type=entry",
            entry(name, null));
        // The Location of the 201 response is the address used for every later call on the new
        // folder.
        assertEquals(made.body(), 201, made.statusCode());
        String location = made.headers().firstValue("Location").get();
        String folder = send("GET", location, null, null).body();
        assertEquals(name + " FOLDER", titles(folder));

        // The fetched entry is sent back with only its title text changed, since the replace
        // matches the name between '>' and '<'.
        assertEquals(200, send("PUT", location, "application/atom+xml;type=entry",
            folder.replace(">" + name + "<", ">Old " + name + "<")).statusCode());
        // The ", " before the new name shows that the renamed folder is not the first child of P3.
        assertTrue(titles(send("GET", path("hierarchy", "P3", ""), null, null).body()).contains(", Old " + name + " FOLDER"));
        assertEquals(204, send("DELETE", location, null, null).statusCode());
        // A second delete of the same address gets 404, which shows the folder is gone.
        assertEquals(404, send("DELETE", location, null, null).statusCode());
        assertFalse(titles(send("GET", path("hierarchy", "P3", ""), null, null).body()).contains(name));

        // The same name can be used again because the folder that had it was deleted.
        made = send("POST", path("hierarchy", "P3", ""), "application/atom+xml;type=entry", entry(name, "PROJECT"));
        assertEquals(name + " PROJECT", titles(send("GET", made.headers().firstValue("Location").get(), null, null).body()));
        assertEquals(204, send("DELETE", made.headers().firstValue("Location").get(), null, null).statusCode());
    }

    @Test
    public void aRequestWithoutAUrnIsBad() throws Exception {
        // Posting to the hierarchy without a URN, or naming an item ROOT instead of a URN, is
        // answered with 400.
        assertEquals(400, send("POST", "/rest/hierarchy", "application/atom+xml;type=entry", entry("Drafts", null)).statusCode());
        assertEquals(400, send("GET", "/rest/hierarchy/ROOT.entry", null, null).statusCode());
        assertEquals(400, send("DELETE", "/rest/hierarchy/ROOT.entry", null, null).statusCode());
    }

    /** The imported document is in its folder and its objects on its page. */
    @Test
    public void anImportedDocumentIsInItsFolderAndOnItsPage() throws Exception {
        String name = "Imported " + System.nanoTime();
        HttpResponse<String> imported = send("POST", "/rest/documents", "text/xml", document(name, "The tool shall import."));
        assertEquals(imported.body(), 201, imported.statusCode());
        // The item part of the new document's URN, for example M12 in urn:torlavex:ers-sample:M12,
        // is used for the page and the cleanup.
        String item = match("<id>urn:torlavex:ers-sample:([^<]*)</id>", imported.body());
        assertEquals(name, match("<title type=\"text\">([^<]*)</title>", imported.body()));
        assertTrue(titles(send("GET", path("hierarchy", "F7", ""), null, null).body()).contains(name + " DOCUMENT"));
        // The enumeration value adds no text to the requirement row, and the picture shows nothing
        // until it is uploaded.
        assertEquals("Overview | The tool shall import. | See | ", page(item));
        // Deleting the hierarchy entry removes the imported document, so the run leaves the folder
        // as it was.
        assertEquals(204, send("DELETE", path("hierarchy", item, ".entry"), null, null).statusCode());
    }

    /** A document written again to its urn has its objects amended, not added. */
    @Test
    public void aDocumentWrittenAgainHasItsObjectsAmended() throws Exception {
        String name = "Imported " + System.nanoTime();
        String item = match("<id>urn:torlavex:ers-sample:([^<]*)</id>",
            send("POST", "/rest/documents", "text/xml", document(name, "The tool shall import.")).body());
        // A PUT of the media at the document's URN writes the document again rather than creating
        // a new one.
        HttpResponse<String> again = send("PUT", path("documents", item, ".media"), "text/xml",
            document(name, "The tool shall import twice."));
        assertEquals(again.body(), 200, again.statusCode());
        // The requirement row now shows the new text in its old place, as it does when the object
        // is amended instead of added.
        assertTrue(page(item), page(item).startsWith("Overview | The tool shall import twice. | See | "));
        assertEquals(204, send("DELETE", path("hierarchy", item, ".entry"), null, null).statusCode());
    }

    @Test
    public void aDocumentWithoutItsParentIsRefusedWithItsReason() throws Exception {
        HttpResponse<String> refused = send("POST", "/rest/documents", "text/xml",
            document("Orphan", "None.").replace(" base:parentLocation='urn:torlavex:ers-sample:F7'", ""));
        assertEquals(400, refused.statusCode());
        // The reason code is returned in the body's code element.
        assertEquals("CDI8", match("<code>([^<]*)</code>", refused.body()));
    }

    /** The picture the import awaits is mapped to where it is uploaded, and then shown on the page. */
    @Test
    public void anImportsPictureIsMappedAndUploaded() throws Exception {
        String item = match("<id>urn:torlavex:ers-sample:([^<]*)</id>",
            send("POST", "/rest/documents", "text/xml", document("Imported " + System.nanoTime(), "Pictures.")).body());
        HttpResponse<String> map = send("GET", path("documentMapping", item, ".media"), null, null);
        assertEquals(200, map.statusCode());
        // The map gives, for the image's composer id pic1, the URL to upload it to.
        String upload = match("<AttachmentEntry composer=\"pic1\" doors=\"([^\"]*)\"/>", map.body());
        assertEquals(BASE + "/rest/attachments/urn:torlavex:ers-sample:" + item + "-4.media", upload);

        // The Base64 text is sent as text/plain to the mapped URL.
        assertEquals(200, send("PUT", upload, "text/plain", PICTURE).statusCode());
        // After the upload the row shows the picture with its object, the ref pic1 and sv 1.
        assertEquals("Overview | Pictures. | See | [picture AB7e51-" + item + "-4 pic1 1]", page(item));
        assertEquals(204, send("DELETE", path("hierarchy", item, ".entry"), null, null).statusCode());
    }
}
