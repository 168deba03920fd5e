/*
 * Starts one embedded Tomcat for the whole class with the real /caf web application and a small
 * /dwa context that echoes the path it receives, then drives /caf's controller servlets over HTTP.
 * Most tests post a form-encoded clientRequest JSON to a TDS or ER service through call, which
 * checks the comment-wrapped reply and parses it. Before each test the directory settings are
 * pushed again, so a test that changes them does not affect the next one. Because the app runs
 * once, relationships created by one test stay in it, so the tests that create relationships each
 * use their own object IDs and context.
 */
package com.torlavex.caf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.torlavex.caf.common.caf.CAFConfigHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * /caf as its web.xml, Spring context and context.xml join it, on an
 * embedded Tomcat, with the directory stand-in's TDSConfiguration.xml, and beside it a /dwa that answers with the path
 * it was asked for.
 */
public class CafWebAppTest {

	/**
	 * Sent as relEndID for the requirement end; the reply to the other end reports it as that
	 * end's relType.
	 */
	private static final String REQUIREMENT_END = "3392ba31-54e9-11dd-ae16-0800200c9a66";
	/**
	 * Sent as relEndID for the change-request end; a lookup from the requirement side reports it
	 * as relType.
	 */
	private static final String WORK_ITEM_END = "3392ba30-54e9-11dd-ae16-0800200c9a66";

	/**
	 * The class rule creates the folder before startTomcat runs and deletes it after stopTomcat;
	 * it is both Tomcat's base directory and the document base of /dwa.
	 */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by every test and set only in startTomcat.
	 */
	private static Tomcat tomcat;
	private static Context caf;
	private static int port;

	@BeforeClass
	public static void startTomcat() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(folder.getRoot().getPath());
		// Port 0 lets the system choose a free port; the real one is read back only after start.
		tomcat.setPort(0);
		// Without Tomcat's default web.xml, /caf gets only the servlets its own web.xml declares.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		// The class-path jar scan is switched off next, so Tomcat does not scan the test class
		// path's jars while deploying /caf.
		caf = tomcat.addWebapp("/caf", new File("caf/src/main/webapp").getAbsolutePath());
		((StandardJarScanner) caf.getJarScanner()).setScanClassPath(false);
		Context dwa = tomcat.addContext("/dwa", folder.getRoot().getPath());
		Tomcat.addServlet(dwa, "path", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Replying with the servlet path lets a test see exactly which path reached /dwa.
				resp.getWriter().print("dwa " + req.getServletPath());
			}
		});
		// Mapping "/" makes this servlet answer every path under /dwa.
		dwa.addServletMappingDecoded("/", "path");
		// getConnector creates the default connector when none exists, so start has a port to
		// open.
		tomcat.getConnector();
		tomcat.start();
		// Read after start because only then does port 0 resolve to the bound port.
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		tomcat.stop();
		// destroy follows stop so the connector and contexts are released, not just halted.
		tomcat.destroy();
	}

	/**
	 * Returns a new map on each call, so a test may add keys such as CAF_CLIENT without changing
	 * what the next test receives.
	 */
	private static Map<String, String> directoryParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("TDS_LOCATION", "127.0.0.1");
		params.put("TDS_PORT", "389");
		params.put("TDS_SSL_ENABLED", "false");
		return params;
	}

	@Before
	public void pushDirectoryParams() throws IOException {
		// Resets the directory settings before every test, undoing any extra keys a previous test
		// pushed.
		CAFConfigHandler.getInstance("127.0.0.1", port).setConfigParams(directoryParams());
	}

	@Test
	public void configurationIsPushedReadBackAndBuildsTheDirectoryContext() throws IOException {
		// Removing the context attribute first means the later assertNotNull proves this push
		// rebuilt it, not the one made before the test.
		caf.getServletContext().removeAttribute("TDS_CTXT");
		Map<String, String> params = directoryParams();
		params.put("CAF_CLIENT", "dwa");
		CAFConfigHandler client = CAFConfigHandler.getInstance("127.0.0.1", port);

		client.setConfigParams(params);

		// Equality of the whole map shows the extra CAF_CLIENT key survives the round trip as well
		// as the three directory keys.
		assertEquals(params, client.getConfigParams());
		assertNotNull(caf.getServletContext().getAttribute("TDS_CTXT"));
		assertNotNull(client.getTDSContext());
	}

	@Test
	public void anApplicationsExtendedAttributesAndFacilityDetails() throws IOException {
		// rm-one's extended attributes come back as "name=value" strings, and its facility details
		// as one entry per facility with base URL, status and type.
		assertEquals(JSONArray.fromObject("['repositoryType=ERS','webAccess=http://127.0.0.1:8080/dwa']"),
				call("TDSService", "{operation:'getExtendedAttributes',payload:{applicationUid:'rm-one'}}"));
		assertEquals(JSONArray.fromObject("[{baseUrl:'rmclient://127.0.0.1:36677/open',facilityStatus:'ENABLED',facilityType:'FACILITY_RICH_CLIENT'},"
				+ "{baseUrl:'http://127.0.0.1:8080/redirector/',facilityStatus:'ENABLED',facilityType:'FACILITY_WEB_CLIENT'}]"),
				call("TDSService", "{operation:'getFacilityDetails',payload:{applicationUid:'rm-one'}}"));
	}

	@Test
	public void facilityDetailsKeepOnlyTheTypesAskedFor() throws IOException {
		// With a facilityTypes filter, only the web-client entry of rm-one's two facilities is
		// returned.
		JSONArray details = (JSONArray) call("TDSService",
				"{operation:'getFacilityDetails',payload:{applicationUid:'rm-one',facilityTypes:['FACILITY_WEB_CLIENT']}}");
		assertEquals(1, details.size());
		assertEquals("FACILITY_WEB_CLIENT", details.getJSONObject(0).getString("facilityType"));
	}

	@Test
	public void anUnknownApplicationHasNoDetailsAndNoFacilityUrl() throws IOException {
		// An unknown application gives an empty array for both TDS operations rather than an
		// error.
		assertEquals(new JSONArray(), call("TDSService", "{operation:'getExtendedAttributes',payload:{applicationUid:'no-such-app'}}"));
		assertEquals(new JSONArray(), call("TDSService", "{operation:'getFacilityDetails',payload:{applicationUid:'no-such-app'}}"));
		JSONObject url = (JSONObject) call("ERService", "{operation:'GENERATE_FACILITYURL',payload:{repID:'no-such-app',objID:'1'}}");
		// get, not getString, so this passes only if success is the boolean false, not the text
		// "false".
		assertEquals(false, url.get("success"));
		assertEquals("facilityURL doesnot exist", url.getJSONObject("failureReason").getString("errMsg"));
	}

	@Test
	public void aRelationshipIsCreatedFoundAloneAndInABatchAndDeleted() throws IOException {
		// The relURN from this reply is what later lookups must report and what the delete uses.
		JSONObject created = createRelationship("REQ-1", "CR-7", "projectA");
		assertEquals("true", created.getString("success"));
		String relURN = created.getString("relURN");

		JSONObject found = (JSONObject) call("ERService",
				"{operation:'GET_RELATIONSHIPS',payload:{repID:'rm-one',searchKey:'REQ-1',isContext:false}}");
		// Looked up from REQ-1, the single relationship describes the remote end: CR-7 in cm-one,
		// with the description built by createRelationship, for example "Change request 7" from
		// "CR-7".
		assertEquals(JSONObject.fromObject("{objID:'REQ-1',relInfo:[{isSoftDeleted:false,relType:'" + WORK_ITEM_END + "',relURN:'" + relURN
				+ "',remObjDesc:'Change request 7',remObjID:'CR-7',remObjType:'Work Item',remRepID:'cm-one'}]}"),
				found.getJSONArray("response").getJSONObject(0));

		JSONObject batch = (JSONObject) call("ERService",
				"{operation:'GET_BATCH_RELATIONSHIPS',payload:['urn:torlavex:rm-one:REQ-1','urn:torlavex:cm-one:CR-7']}");
		// A batch given the URNs of both ends returns an entry for each; comparing sets ignores
		// the order of entries.
		assertEquals(new HashSet<String>(Arrays.asList("REQ-1", "CR-7")), objIDs(batch));

		JSONObject deleted = (JSONObject) call("ERService", "{operation:'DELETE_RELATIONSHIP',payload:{relURN:'" + relURN + "'}}");
		assertEquals("true", deleted.getString("success"));
		found = (JSONObject) call("ERService", "{operation:'GET_RELATIONSHIPS',payload:{repID:'rm-one',searchKey:'REQ-1',isContext:false}}");
		// After the delete, REQ-1 still gets a response entry, but its relInfo is empty.
		assertEquals(0, found.getJSONArray("response").getJSONObject(0).getJSONArray("relInfo").size());
	}

	@Test
	public void relationshipsOfAContextAreFoundIgnoringCase() throws IOException {
		createRelationship("REQ-2", "CR-9", "projectB");
		JSONObject found = (JSONObject) call("ERService",
				"{operation:'GET_RELATIONSHIPS',payload:{repID:'rm-one',searchKey:'PROJECTB',isContext:true}}");
		assertEquals(new HashSet<String>(Arrays.asList("REQ-2", "CR-9")), objIDs(found));
	}

	@Test
	public void relationshipFailuresAreReported() throws IOException {
		assertEquals("true", createRelationship("REQ-3", "CR-3", "projectC").getString("success"));
		// Creating the same relationship a second time must fail with a non-empty reason.
		JSONObject again = createRelationship("REQ-3", "CR-3", "projectC");
		assertEquals("false", again.getString("success"));
		assertFalse(again.getString("failureReason").isEmpty());

		// Deleting a relURN that was never created reports failure rather than success.
		JSONObject deleted = (JSONObject) call("ERService", "{operation:'DELETE_RELATIONSHIP',payload:{relURN:'urn:tds:externalrelationship:none'}}");
		assertEquals("false", deleted.getString("success"));
	}

	@Test
	public void toolIdFacilityUrlAndIntegrationModel() throws IOException {
		assertEquals("1.3.6.1.4.1.0.17.1",
				((JSONObject) call("ERService", "{operation:'GET_TOOLID',payload:{repID:'rm-one'}}")).getString("toolID"));
		// The rich-client base URL from the facility details with "?urn=" and the object's URN,
		// URL-encoded so each colon becomes %3A.
		assertEquals("rmclient://127.0.0.1:36677/open?urn=urn%3Atorlavex%3Arm-one%3AREQ-1",
				((JSONObject) call("ERService", "{operation:'GENERATE_FACILITYURL',payload:{repID:'rm-one',objID:'REQ-1'}}")).getString("facilityURL"));
		JSONObject model = (JSONObject) call("ERService", "{operation:'GET_INTEGRATION_MODEL'}");
		assertEquals(true, model.get("success"));
		// The integration model is expected to hold five relationship entries.
		assertEquals(5, model.getJSONArray("relModel").size());
	}

	@Test
	public void theFacilityUrlFallsBackToTheWebClient() throws IOException {
		// For cm-one the expected URL is built on a web address that already carries a query, so
		// the encoded URN follows an ampersand.
		assertEquals("http://127.0.0.1:9080/cm/open?view=item&urn=urn%3Atorlavex%3Acm-one%3ACR-1",
				((JSONObject) call("ERService", "{operation:'GENERATE_FACILITYURL',payload:{repID:'cm-one',objID:'CR-1'}}")).getString("facilityURL"));
	}

	@Test
	public void theConfigurationServiceRefusesOtherClasses() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Writes a Java-serialised ArrayList, an object of a class the service is expected to
		// refuse, and sends it as the raw request body.
		ObjectOutputStream out = new ObjectOutputStream(body);
		out.writeObject(new ArrayList<String>());
		out.close();
		HttpURLConnection connection = open("/caf/controller/CAFService");
		connection.getOutputStream().write(body.toByteArray());
		// Reading the response code sends the request; the expected answer is HTTP 500, not a
		// normal reply.
		assertEquals(500, connection.getResponseCode());
	}

	@Test
	public void nlsRequestsAreAnsweredByDwa() throws IOException {
		HttpURLConnection nls = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/caf/lib/caf/nls/en/CAF.js").openConnection();
		// The echoed path shows /dwa received the full /caf nls path.
		assertEquals("dwa /caf/lib/caf/nls/en/CAF.js", read(nls.getInputStream()));
		// A /caf/lib path outside nls is expected to give 404.
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/caf/lib/caf/CAF.js").openConnection()).getResponseCode());
	}

	/**
	 * Builds a two-end CREATE_RELATIONSHIP request: requirement in rm-one and change request in
	 * cm-one, sharing one context. changeRequest must be at least three characters long, since
	 * substring(3) removes its prefix, so "CR-9" gives the description "Change request 9".
	 */
	private static JSONObject createRelationship(String requirement, String changeRequest, String context) throws IOException {
		return (JSONObject) call("ERService", "{operation:'CREATE_RELATIONSHIP',payload:["
				+ "{repID:'rm-one',objID:'" + requirement + "',ctxt:'" + context + "',relEndID:'" + REQUIREMENT_END + "',desc:'Requirement'},"
				+ "{repID:'cm-one',objID:'" + changeRequest + "',ctxt:'" + context + "',relEndID:'" + WORK_ITEM_END + "',desc:'Change request "
				+ changeRequest.substring(3) + "'}]}");
	}

	/**
	 * Collects each response entry's objID into a set, so checks do not depend on the order of
	 * entries.
	 */
	private static HashSet<String> objIDs(JSONObject result) {
		HashSet<String> ids = new HashSet<String>();
		JSONArray response = result.getJSONArray("response");
		for (int i = 0; i < response.size(); i++) {
			ids.add(response.getJSONObject(i).getString("objID"));
		}
		return ids;
	}

	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Opens a POST with output enabled but writes nothing; the caller writes the body, and the
		// request goes out when the response is first read.
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		return connection;
	}

	private static HttpURLConnection post(String service, String clientRequest) throws IOException {
		HttpURLConnection connection = open("/caf/controller/" + service);
		OutputStream out = connection.getOutputStream();
		// The service reads one form field, clientRequest, so the JSON is URL-encoded as its value
		// and sent as UTF-8.
		out.write(("clientRequest=" + URLEncoder.encode(clientRequest, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		out.close();
		return connection;
	}

	/** The JSON of a TDS or ER service's answer, which comes as a comment. */
	private static Object call(String service, String clientRequest) throws IOException {
		HttpURLConnection connection = post(service, clientRequest);
		// Splitting on ";" drops any charset parameter, so only the media type is compared.
		assertEquals("text/json-comment-filtered", connection.getContentType().split(";")[0]);
		String body = read(connection.getInputStream()).trim();
		return JSONSerializer.toJSON(body.substring(2, body.length() - 2));
	}

	private static String read(InputStream in) throws IOException {
		try {
			// Reads the whole stream as UTF-8; the finally block closes it even if reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
