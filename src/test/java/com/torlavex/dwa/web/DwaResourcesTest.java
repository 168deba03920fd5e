package com.torlavex.dwa.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /dwa through the started program's web.xml and Spring contexts: the primary repository set through
 * the configuration servlet, the UI string bundles (also through /caf's valve), and the login page's labels and
 * customisation.
 */
public class DwaResourcesTest {

    @BeforeClass
    public static void started() {
        DwaClient.assumeStarted();
    }

    /** The repository PUT as the primary one is the login page's; an unknown one or resource is refused. */
    @Test
    public void setsThePrimaryRepository() throws Exception {
        DwaClient admin = new DwaClient();
        try {
            // The id is sent with a trailing newline, and the test expects it to be taken.
            assertEquals(200, admin.put("/configuration/primaryRepositoryId", "xt-sample\n").statusCode());
            String page = admin.get("/welcome/welcome.jsp").body();
            assertTrue(page, page.contains("value=\"urn:torlavex:xt-sample\"") && page.contains("Sample Database (xt)"));
            assertEquals(400, admin.put("/configuration/primaryRepositoryId", "xt-none").statusCode());
            // The resource is "primaryRepository", not "primaryRepositoryId", so it is not found
            // even though ers-sample is a known id.
            assertEquals(404, admin.put("/configuration/primaryRepository", "ers-sample").statusCode());
        } finally {
            // Restored even when an assertion fails, because other tests log in without naming a
            // repository and expect the primary one to be ers-sample.
            assertEquals(200, admin.put("/configuration/primaryRepositoryId", "ers-sample").statusCode());
        }
        // Reached only when the try block passed; it checks that the restore reaches the login
        // page.
        assertTrue(admin.get("/welcome/welcome.jsp").body().contains("value=\"urn:torlavex:ers-sample\""));
    }

    /**
     * A UI string bundle of a supported locale and of the root, with the error texts; a locale with no
     * bundle is not found; /caf's bundles are /dwa's.
     */
    @Test
    public void servesTheUiStringBundles() throws Exception {
        DwaClient browser = new DwaClient();
        JSONObject english = bundle(browser.get("/lib/dwa/nls/en/Exceptions.js"));
        assertEquals("The document was not found.", english.getString("MODULE_NOT_FOUND"));
        // The count pins the whole set of error texts, so adding or dropping a key fails here.
        assertEquals(12, english.size());
        assertEquals(english, bundle(browser.get("/lib/dwa/nls/Exceptions.js")));
        assertEquals(404, browser.get("/lib/dwa/nls/fr/Exceptions.js").statusCode());
        // String.replace changes every "/dwa" in BASE, so BASE must hold "/dwa" only as the
        // context path.
        assertEquals(english, bundle(browser.send(HttpRequest.newBuilder(
            URI.create(DwaClient.BASE.replace("/dwa", "/caf") + "/lib/caf/nls/en/Exceptions.js")))));
    }

    private static JSONObject bundle(HttpResponse<String> response) {
        assertEquals(response.body(), 200, response.statusCode());
        String body = response.body();
        // A bundle is a JSON object in parentheses; cutting the first and last character turns
        // "({\"a\":1})" into "{\"a\":1}".
        assertTrue(body, body.startsWith("(") && body.endsWith(")"));
        return JSONObject.fromObject(body.substring(1, body.length() - 1));
    }

    /** The login page's labels in the browser's language, and the installation's content shown on it. */
    @Test
    public void showsTheLoginPageWithItsCustomisation() throws Exception {
        DwaClient browser = new DwaClient();
        String page = browser.send(HttpRequest.newBuilder(URI.create(DwaClient.BASE + "/welcome/welcome.jsp"))
            .header("Accept-Language", "en-GB")).body();
        assertTrue(page, page.contains("<title>Log in</title>") && page.contains("User name")
            && page.contains("Database: Sample Database"));
        // Checked before the file is written, so the later match shows the file's effect.
        assertFalse(page, page.contains("custom-welcome"));

        File custom = new File(DwaClient.home(), "custom/welcome/welcome.html");
        // The result is ignored; if the directory is still missing, writeString throws.
        custom.getParentFile().mkdirs();
        Files.writeString(custom.toPath(), "<p id=\"custom-welcome\">Planned outage on Friday.</p>");
        try {
            assertTrue(browser.get("/welcome/welcome.jsp").body()
                .contains("<p id=\"custom-welcome\">Planned outage on Friday.</p>"));
        } finally {
            // Deleted so other tests see the page without the customisation.
            Files.delete(custom.toPath());
        }
    }
}
