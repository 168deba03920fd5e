/*
 * Runs the redirector web app once per class in an embedded Tomcat and drives it over plain HTTP,
 * setting cookies by hand. The start step makes a temporary home holding a copy of the redirector
 * settings and points the festival.home system property at it. The stop step restores or clears
 * that property afterwards. The tests cover the choice page, a chosen redirect with and without a
 * saved session query, a remembered choice, reset, a refused application and the
 * single-application case. Each expected redirect URL is built from the prefix read from the same
 * Configuration instance, so the checks follow whatever the copied settings hold.
 */
package com.torlavex.festival.redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The redirector web app (redirector/src/main/webapp: web.xml, Spring context, pages) in an embedded
 * Tomcat, with a copy of festival-home's redirector settings.
 */
public class RedirectorServletTest {

    /**
     * The query of a link to a requirement; the tests expect it to follow the chosen application's
     * prefix and a '?' unchanged.
     */
    private static final String URN_QUERY = "urn=urn:torlavex:r1:42&view=v1";

    private static Tomcat tomcat;
    /**
     * The festival.home value from before the class ran, or null if it was unset, so stop() knows
     * whether to restore or clear it.
     */
    private static String previousHome;
    /**
     * Ends in a slash, so each test appends only "?" and its query.
     */
    private static String base;
    /**
     * A default client keeps no cookies, so each request carries only the Cookie header a test
     * passes to get().
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        Path home = Files.createTempDirectory("redirector-home");
        Files.createDirectories(home.resolve("config"));
        // The relative source path resolves against the working directory, so the tests must run
        // from the project root.
        Files.copy(Paths.get("festival-home/config/doorsRedirector.properties"),
            home.resolve("config/doorsRedirector.properties"));
        // setProperty returns the previous value, which is kept for stop().
        previousHome = System.setProperty("festival.home", home.toString());

        tomcat = new Tomcat();
        tomcat.setBaseDir(home.resolve("tomcat").toString());
        // Port 0 lets the operating system pick a free port; the real one is read back from the
        // connector after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addWebapp("/redirector", new File("redirector/src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        // The first /redirector is the context path passed to addWebapp; the second is the path
        // under it that every test calls.
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/redirector/redirector/";
    }

    @AfterClass
    public static void stop() throws Exception {
        // stop() shuts the server down; destroy() then releases what it holds, so the order
        // matters.
        tomcat.stop();
        tomcat.destroy();
        if (previousHome == null) {
            System.clearProperty("festival.home");
        } else {
            System.setProperty("festival.home", previousHome);
        }
    }

    @Test
    public void aUrnWithNoCookieOrAnUnknownOneShowsTheChoicePage() throws Exception {
        // null sends no Cookie header, and a preference naming an application the app does not
        // offer must lead to the same choice page.
        for (String cookies : new String[] {null, "PREFERRED_APPLICATION=NOTEPAD"}) {
            String body = get("?" + URN_QUERY, cookies).body();
            assertTrue(body, body.contains("name=\"application\" value=\"DWA\""));
            assertTrue(body, body.contains("name=\"application\" value=\"DOORS\""));
            assertTrue(body, body.contains("name=\"urn\" value=\"urn:torlavex:r1:42\""));
        }
    }

    @Test
    public void choosingWithRememberRedirectsWithTheQueryAndSetsTheCookie() throws Exception {
        // A first request with no action opens a session that keeps the query. The redirect below
        // lacks view=v1, yet the expected URL has it, which shows that the query saved in the
        // session is the one passed on.
        String session = cookie(get("?" + URN_QUERY, null), "JSESSIONID");
        HttpResponse<String> chosen = get("?urn=urn:torlavex:r1:42&action=redirect&application=DWA&rememberSelection=true",
            session);
        assertTrue(chosen.body(), chosen.body().contains("url=" + prefix(Configuration.Parameter.DWA_URL_PREFIX) + "?" + URN_QUERY));
        // rememberSelection=true makes the response set the preference cookie to the chosen
        // application.
        assertEquals("PREFERRED_APPLICATION=DWA", cookie(chosen, "PREFERRED_APPLICATION"));
        // With no query saved in a session, the request's own query is passed on.
        String direct = get("?" + URN_QUERY + "&action=redirect&application=DWA", null).body();
        // Without a session the whole request query follows the prefix, action and application
        // included, hence the '&' after URN_QUERY.
        assertTrue(direct, direct.contains("url=" + prefix(Configuration.Parameter.DWA_URL_PREFIX) + "?" + URN_QUERY + "&"));
    }

    @Test
    public void aRememberedChoiceRedirectsAtOnce() throws Exception {
        // A known preference cookie skips the choice page and redirects with this request's own
        // query.
        HttpResponse<String> response = get("?urn=urn:torlavex:r1:7", "PREFERRED_APPLICATION=DOORS");
        assertTrue(response.body(), response.body().contains("url=" + prefix(Configuration.Parameter.DOORS_URL_PREFIX) + "?urn=urn:torlavex:r1:7"));
        // The remembered-choice page also links back to the redirector root; the
        // single-application test below checks that this link is absent there.
        assertTrue(response.body(), response.body().contains("href=\"/redirector/redirector/\""));
    }

    @Test
    public void resetExpiresTheCookie() throws Exception {
        HttpResponse<String> response = get("?action=reset", "PREFERRED_APPLICATION=DWA");
        // A Set-Cookie with Max-Age=0 tells the client to drop the cookie at once.
        assertTrue(response.headers().allValues("Set-Cookie").toString(),
            response.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("PREFERRED_APPLICATION=DWA; Max-Age=0")));
    }

    @Test
    public void anUnknownApplicationIsRefusedAndNotRemembered() throws Exception {
        String session = cookie(get("?" + URN_QUERY, null), "JSESSIONID");
        // NOTEPAD is not an offered application, so even with rememberSelection=true the answer is
        // 400 and no preference cookie is set.
        HttpResponse<String> response = get("?urn=urn:torlavex:r1:42&action=redirect&application=NOTEPAD&rememberSelection=true",
            session);
        assertEquals(400, response.statusCode());
        assertEquals(null, cookie(response, "PREFERRED_APPLICATION"));
    }

    @Test
    public void withOneApplicationEnabledTheRedirectIsImmediate() throws Exception {
        // The test expects the servlet to see this change to the shared Configuration; the finally
        // block turns DOORS back on so the other tests are unaffected.
        Configuration.getInstance().setProperty(Configuration.Parameter.DOORS_ENABLE, "false");
        try {
            // The DOORS preference is ignored once DOORS is disabled, and the request goes
            // straight to the DWA prefix.
            String body = get("?" + URN_QUERY, "PREFERRED_APPLICATION=DOORS").body();
            assertTrue(body, body.contains("url=" + prefix(Configuration.Parameter.DWA_URL_PREFIX) + "?" + URN_QUERY));
            assertFalse(body, body.contains("href=\"/redirector/redirector/\""));
        } finally {
            Configuration.getInstance().setProperty(Configuration.Parameter.DOORS_ENABLE, "true");
        }
    }

    private static String prefix(Configuration.Parameter parameter) throws ConfigurationException {
        // Trimmed so any spaces around the value in the settings do not enter the expected URL.
        return Configuration.getInstance().getProperty(parameter).trim();
    }

    private static HttpResponse<String> get(String query, String cookies) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + query));
        if (cookies != null) {
            request.header("Cookie", cookies);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The "name=value" part of the response's Set-Cookie for that name, or null. */
    private static String cookie(HttpResponse<String> response, String name) {
        for (String setCookie : response.headers().allValues("Set-Cookie")) {
            if (setCookie.startsWith(name + "=")) {
                // Keeps only the part before the first ';', dropping attributes such as Path or
                // Max-Age; the first header with the name wins.
                return setCookie.split(";")[0];
            }
        }
        return null;
    }
}
