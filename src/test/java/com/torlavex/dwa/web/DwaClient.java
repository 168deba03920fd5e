package com.torlavex.dwa.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.junit.Assume;

/**
 * A client of the started program's /dwa (./start.sh, on 127.0.0.1:${DWA_PORT:-8080}) as a browser calls it: it logs
 * in through the login form and keeps the session cookie, then POSTs to /dwa/json/&lt;controller&gt;/&lt;method&gt;.
 * The tests that use it are skipped when no program is started.
 */
final class DwaClient {

    /**
     * Must be numeric, since assumeStarted parses it as the port to probe.
     */
    static final String PORT = System.getenv("DWA_PORT") == null ? "8080" : System.getenv("DWA_PORT");
    static final String BASE = "http://127.0.0.1:" + PORT + "/dwa";
    static final String SAMPLE = "urn:torlavex:ers-sample";

    /**
     * @return the guid of an item of the sample repository (databaseId 7e51), e.g. "M4-8" object 8 of document 4,
     *         "D1-A18" attribute definition 18 ("Short Title")
     */
    static String guid(String item) {
        // Every sample item shares this prefix, e.g. guid("M4-6") is "AB7e51-M4-6".
        return "AB7e51-" + item;
    }

    /**
     * @return the URL of the sample repository in the started program's settings (${FESTIVAL_HOME:-festival-home})
     */
    static String repositoryUrl() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        // Read from the same folder the started program uses, so the URL matches the repository it
        // serves.
        try (java.io.InputStream in = new java.io.FileInputStream(home() + "/config/festival.properties")) {
            settings.load(in);
        }
        // A missing key fails here with a NullPointerException; trim drops any trailing blanks the
        // file may hold.
        return settings.getProperty("repository.ers-sample.url").trim();
    }

    /**
     * @return the started program's settings folder, ${FESTIVAL_HOME:-festival-home}
     */
    static String home() {
        return System.getenv("FESTIVAL_HOME") == null ? "festival-home" : System.getenv("FESTIVAL_HOME");
    }

    /**
     * Holds the session cookie set at login, so each later call on this client runs in that
     * session.
     */
    private final CookieManager cookies = new CookieManager();
    /**
     * Redirects are never followed, so login can read the filter's 302 and its Location rather
     * than the page it points to.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
        .followRedirects(HttpClient.Redirect.NEVER).build();

    static void assumeStarted() {
        // An accepted connection is the only check; nothing is sent.
        try (Socket probe = new Socket("127.0.0.1", Integer.parseInt(PORT))) {
            // the program answers
        } catch (Exception e) {
            // Marks the calling tests as skipped rather than failed.
            Assume.assumeNoException("the program is not started", e);
        }
    }

    /**
     * A client logged in to the sample repository in the editor package.
     */
    static DwaClient loggedIn(String user, String password) throws Exception {
        DwaClient client = new DwaClient();
        // Fields go as name/value pairs; the package field picks the editor package the lock tests
        // rely on.
        assertLoggedIn(client.login("j_username", user, "j_password", password, "dwa_repository_value", SAMPLE,
            "package", "EDITOR"));
        return client;
    }

    /**
     * Asserts that the login filter sent the browser to the application (the session id may be in the URL).
     */
    static void assertLoggedIn(String target) {
        assertEquals(target, "/", path(target));
    }

    /**
     * @return the path under /dwa that a redirect names, less the session id the URL may carry
     */
    static String path(String location) {
        String path = location.startsWith(BASE) ? location.substring(BASE.length()) : location.substring("/dwa".length());
        // Only the first session id, made of word characters, is removed, so the example gives
        // "/".
        return path.replaceFirst(";jsessionid=\\w+", "");
    }

    /**
     * Posts the login form with the given fields.
     *
     * @return where the login filter sends the browser
     */
    String login(String... fields) throws Exception {
        HttpResponse<String> response = post("/j_spring_security_check", fields);
        // Any other status fails the test; a 302 without a Location header fails in get().
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").get();
    }

    HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + path)).GET());
    }

    HttpResponse<String> put(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + path)).PUT(HttpRequest.BodyPublishers.ofString(body)));
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields must come in name/value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and none sends an empty form.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        // Sent directly rather than through send(), because the form needs its Content-Type
        // header.
        return http.send(HttpRequest.newBuilder(URI.create(BASE + path))
            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * POSTs to /json/&lt;call&gt; and reads the JSON answer.
     */
    JSON json(String call, String... fields) throws Exception {
        HttpResponse<String> response = post("/json/" + call, fields);
        // A non-200 answer fails with the body in the message.
        assertEquals(call + ": " + response.body(), 200, response.statusCode());
        // The answer may be an object or an array; object() and array() check which.
        return JSONSerializer.toJSON(response.body());
    }

    JSONObject object(String call, String... fields) throws Exception {
        JSON answer = json(call, fields);
        assertTrue(call + ": " + answer, answer instanceof JSONObject);
        return (JSONObject) answer;
    }

    JSONArray array(String call, String... fields) throws Exception {
        JSON answer = json(call, fields);
        assertTrue(call + ": " + answer, answer instanceof JSONArray);
        return (JSONArray) answer;
    }

    void setCookie(String name, String value) {
        java.net.HttpCookie cookie = new java.net.HttpCookie(name, value);
        cookie.setPath("/dwa");
        // Version 0 keeps it a plain name=value cookie; the path and BASE URI make it go with
        // every request under /dwa.
        cookie.setVersion(0);
        cookies.getCookieStore().add(URI.create(BASE + "/"), cookie);
    }
}
