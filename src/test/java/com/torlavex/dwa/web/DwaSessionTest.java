package com.torlavex.dwa.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /dwa through the started program's web.xml, Spring contexts and login page: logging in (checked by
 * the repository server), the current user, the package, logging out, the client configuration and the heartbeat that
 * registers the live sessions with the repository server.
 */
public class DwaSessionTest {

    @BeforeClass
    public static void started() {
        DwaClient.assumeStarted();
    }

    /** A bad password comes back to the login page with its reason; the right one opens the session. */
    @Test
    public void logsInThroughTheForm() throws Exception {
        DwaClient client = new DwaClient();
        String failed = client.login("j_username", "anna", "j_password", "anna1234", "dwa_repository_value",
            DwaClient.SAMPLE, "package", "EDITOR");
        assertEquals("/welcome/welcome.jsp?login_error=1", DwaClient.path(failed));
        String page = client.get("/welcome/welcome.jsp?login_error=1").body();
        assertTrue(page, page.contains("The login failed.") && page.contains("FAILED_BAD_CREDENTIALS"));

        DwaClient.assertLoggedIn(client.login("j_username", "anna", "j_password", "anna123",
            "dwa_repository_value", DwaClient.SAMPLE, "package", "EDITOR"));
        assertEquals("anna", client.object("currentuser/getUserInfo").getString("user"));
    }

    /**
     * With no repository named the login goes to the primary one; an unknown one, and one whose adapter
     * offers no security provider (xt-sample), are refused.
     */
    @Test
    public void logsInToThePrimaryRepository() throws Exception {
        DwaClient client = new DwaClient();
        // An unknown repository is refused with the same reason as one that offers no security
        // provider.
        assertTrue(client.login("j_username", "bert", "j_password", "bert123", "dwa_repository_value",
            "urn:torlavex:ers-other").contains("login_error"));
        assertTrue(client.get("/welcome/welcome.jsp?login_error=1").body().contains("FAILED_PROVIDER_UNAVAILABLE"));
        assertTrue(client.login("j_username", "bert", "j_password", "bert123", "dwa_repository_value",
            "urn:torlavex:xt-sample").contains("login_error"));
        assertTrue(client.get("/welcome/welcome.jsp?login_error=1").body().contains("FAILED_PROVIDER_UNAVAILABLE"));
        // With no repository field, the login goes to the primary one, which DwaResourcesTest
        // leaves as ers-sample.
        DwaClient.assertLoggedIn(client.login("j_username", "bert", "j_password", "bert123"));
        assertEquals(DwaClient.SAMPLE, client.object("currentuser/getUserInfo").getString("repositoryUrn"));
    }

    /** The password is changed at login when the new one is given twice and the repository takes it. */
    @Test
    public void changesThePasswordAtLogin() throws Exception {
        DwaClient client = new DwaClient();
        // bert465 differs from bert456, so the mismatch is reported and the password is not
        // changed.
        assertTrue(client.login("j_username", "bert", "j_password", "bert123", "newpassword", "bert456",
            "confirmpassword", "bert465").contains("login_error"));
        String page = client.get("/welcome/welcome.jsp?login_error=1").body();
        assertTrue(page, page.contains("The password was not changed.") && page.contains("FAILED_NEW_PASSWORD_MISMATCH"));
        // Both fields agree, so this refusal comes from the repository's password policy.
        assertTrue(client.login("j_username", "bert", "j_password", "bert123", "newpassword", "b1",
            "confirmpassword", "b1").contains("login_error"));
        assertTrue(client.get("/welcome/welcome.jsp?login_error=1").body().contains("FAILED_PASSWORD_POLICY"));

        DwaClient.assertLoggedIn(client.login("j_username", "bert", "j_password", "bert123",
            "newpassword", "bert456", "confirmpassword", "bert456"));
        // A new client with no session, so the old password is checked against the repository.
        DwaClient again = new DwaClient();
        try {
            assertTrue(again.login("j_username", "bert", "j_password", "bert123").contains("login_error"));
        } finally {
            // Restores bert123 so the other tests that log bert in keep working; the login itself
            // proves that bert456 was set.
            DwaClient.assertLoggedIn(again.login("j_username", "bert", "j_password", "bert456",
                "newpassword", "bert123", "confirmpassword", "bert123"));
        }
    }

    /** A request with a single sign-on token is sent to the sign-on URL with the token and the repository. */
    @Test
    public void sendsASingleSignOnTokenToTheSignOnUrl() throws Exception {
        DwaClient client = new DwaClient();
        client.setCookie("TDS_SSO_TOKEN", "token42");
        // No session, only the token cookie, so the call is redirected instead of answered.
        HttpResponse<String> response = client.post("/json/currentuser/getUserInfo");
        assertEquals(302, response.statusCode());
        String location = DwaClient.path(response.headers().firstValue("Location").get());
        // The repository named in the redirect is the primary one, since the request names none.
        assertEquals("/j_spring_security_check?TDS_SSO_TOKEN=token42&dwa_repository_value=" + DwaClient.SAMPLE,
            location);
        // the stand-in repository server takes no tokens
        assertTrue(client.get(location).headers().firstValue("Location").get().contains("login_error"));
    }

    /** The user's package is switched and reported; an unknown package leaves it as it is. */
    @Test
    public void switchesThePackage() throws Exception {
        DwaClient client = DwaClient.loggedIn("anna", "anna123");
        JSONObject user = client.object("currentuser/getUserInfo");
        assertEquals("Edit", user.getString("pack"));
        assertEquals(DwaClient.SAMPLE, user.getString("repositoryUrn"));

        JSONObject review = client.object("currentuser/setUserPackage", "pack", "Review");
        assertEquals("Review", review.getString("pack"));
        assertEquals("You can read and discuss the data.", review.getString("explanation"));
        assertEquals("Review", client.object("currentuser/getUserInfo").getString("pack"));
        // Author is not a known package, so the answer is still Review.
        assertEquals("Review", client.object("currentuser/setUserPackage", "pack", "Author").getString("pack"));
    }

    /** Logging out ends the session; the next call is sent to the login page. */
    @Test
    public void logsOut() throws Exception {
        DwaClient client = DwaClient.loggedIn("anna", "anna123");
        HttpResponse<String> closed = client.post("/json/currentuser/closeSession");
        assertEquals(200, closed.statusCode());
        assertEquals("close session invoked", closed.body().trim());
        HttpResponse<String> after = client.post("/json/currentuser/getUserInfo");
        assertEquals(302, after.statusCode());
        // After logging out, the redirect goes to the plain login page, without login_error.
        assertEquals("/welcome/welcome.jsp", DwaClient.path(after.headers().firstValue("Location").get()));
    }

    /** The client's configuration. */
    @Test
    public void givesTheClientConfiguration() throws Exception {
        DwaClient client = DwaClient.loggedIn("bert", "bert123");
        // The timeout comes back as the string "30"; the legacy getHttpJsonTimeOut gives the same
        // value as a number.
        assertEquals("30", client.object("configuration/getConfiguration").getString("HTTP_JSON_TIMEOUT"));
    }

    /**
     * The program registers its live sessions with the repository server, which then drops the locks that a
     * session no longer live still holds (anna's, left when she logs out).
     */
    @Test
    public void registersTheLiveSessions() throws Exception {
        DwaClient anna = DwaClient.loggedIn("anna", "anna123");
        DwaClient bert = DwaClient.loggedIn("bert", "bert123");
        String object = DwaClient.guid("M4-8");
        String shortTitle = DwaClient.guid("D1-A18");
        assertEquals("true", anna.object("stringedit/lockForEdit", "objectGuid", object, "attrDefGuid", shortTitle)
            .getJSONObject("lock").getString("held"));
        // The session is closed while it still holds the lock.
        anna.post("/json/currentuser/closeSession");

        JSONObject lock = bert.object("stringedit/lockForEdit", "objectGuid", object, "attrDefGuid", shortTitle)
            .getJSONObject("lock");
        // Right after the close, the lock is still anna's, and the message names her.
        assertEquals("false", lock.getString("held"));
        assertTrue(lock.toString(), lock.getString("message").contains("anna"));
        // Polls once a second for up to 30 seconds until the repository server learns that anna's
        // session is no longer live and drops her lock; each poll asks for the lock again.
        long end = System.currentTimeMillis() + 30000;
        while (!"true".equals(lock.getString("held")) && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            lock = bert.object("stringedit/lockForEdit", "objectGuid", object, "attrDefGuid", shortTitle)
                .getJSONObject("lock");
        }
        assertEquals("the lock of the closed session is dropped", "true", lock.getString("held"));
        // Released so later tests find the value unlocked.
        bert.object("stringedit/releaseLock", "objectGuid", object);
    }
}
