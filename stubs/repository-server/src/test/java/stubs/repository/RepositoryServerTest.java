package stubs.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Sends the requests the ERS adapter writes (ErsComms, ErsSecurityProvider, ErsGenericOperations, the discussions
 * transport) to the stand-in over a broker on a free loopback port, and checks the replies have the shapes the
 * adapter's result and builder classes read.
 */
public class RepositoryServerTest {

    private static BrokerService broker;
    private static RepositoryServer server;
    private static Connection connection;

    private static final String DB = "AB7e51-D1";
    private static final String DOC = "AB7e51-M4";
    private static final String S = "<AuthenticationInformation user=\"anna\" password=\"anna123\"/>";

    @BeforeClass
    public static void start() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        server = RepositoryServer.start(url, Paths.get("sample-repository.xml"));
        connection = new ActiveMQConnectionFactory(url).createConnection();
        connection.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        server.stop();
        broker.stop();
    }

    /** Sends "tx:data" as the adapter's transport does and returns the reply text. */
    private static String send(String tx, String data, String docIndex) throws Exception {
        return send(tx, data, docIndex, null);
    }

    private static String send(String tx, String data, String docIndex, String hasHandler) throws Exception {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            Destination replyTo = session.createTemporaryQueue();
            BytesMessage m = session.createBytesMessage();
            m.writeBytes((tx + ":" + data).getBytes(StandardCharsets.UTF_8));
            if (docIndex != null) {
                m.setStringProperty("DocIndex", docIndex);
            }
            m.setStringProperty("Weight", "LIGHT_WEIGHT");
            if (hasHandler != null) {
                m.setStringProperty("HasHandler", hasHandler);
            }
            String correlation = UUID.randomUUID().toString();
            m.setJMSCorrelationID(correlation);
            m.setJMSReplyTo(replyTo);
            MessageConsumer consumer = session.createConsumer(replyTo);
            session.createProducer(session.createQueue("TLOGIC.INTEROP")).send(m);
            BytesMessage reply = (BytesMessage) consumer.receive("true".equals(hasHandler) ? 1000 : 10000);
            if (reply == null && "true".equals(hasHandler)) {
                return null;
            }
            assertNotNull("no reply to " + tx, reply);
            assertEquals(correlation, reply.getJMSCorrelationID());
            byte[] body = new byte[(int) reply.getBodyLength()];
            reply.readBytes(body);
            return new String(body, StandardCharsets.UTF_8);
        } finally {
            session.close();
        }
    }

    /** The payload of a reply: DRX, then ResultSet, then its first child, as ErsServerResult reads it. */
    private static Element payload(String reply) {
        Element drx = Xml.parse(reply);
        assertEquals("DRX", drx.getTagName());
        Element resultSet = Xml.children(drx).get(0);
        assertEquals("ResultSet", resultSet.getTagName());
        return Xml.children(resultSet).get(0);
    }

    private static Element dataSet(String reply) {
        Element p = payload(reply);
        assertEquals(reply, "DataSet", p.getTagName());
        return p;
    }

    private static void assertFailure(String statId, String reply) {
        Element p = payload(reply);
        assertEquals("Status", p.getTagName());
        assertEquals("Failure", p.getAttribute("status"));
        assertEquals(statId, p.getAttribute("statID"));
    }

    private static String param(String name, String type, String value) {
        return "<Param name=\"" + name + "\" type=\"" + type + "\" value=\"" + Xml.escape(value) + "\"/>";
    }

    private static String command(String... params) {
        return "<Command>" + S + String.join("", params) + "</Command>";
    }

    private static String attachment(String commandXml) {
        return "<Attachment value=\"" + Xml.escape("<commandXml>" + commandXml + "</commandXml>") + "\"/>";
    }

    private static Element nodes(String... guids) throws Exception {
        StringBuilder objects = new StringBuilder();
        for (String g : guids) {
            objects.append("<Object guid=\"").append(g).append("\"/>");
        }
        return dataSet(send("GetNodes", "<Command>" + S + attachment(objects.toString()) + "</Command>", guids[0]));
    }

    private static String value(Element object, String attrDefGuid) {
        for (Element a : Xml.children(Xml.child(object, "Attributes"))) {
            if (a.getAttribute("attributeDefinitionID").equals(attrDefGuid)) {
                return a.getTextContent();
            }
        }
        return null;
    }

    private static List<String> guids(Element parent) {
        List<String> list = new ArrayList<>();
        for (Element e : Xml.children(parent)) {
            list.add(e.getAttribute("guid"));
        }
        return list;
    }

    @Test
    public void openTheDatabaseAndItsTypes() throws Exception {
        assertEquals(DB, payload(send("GetDatabaseRootNodes", command(), null)).getAttribute("home"));
        Element home = dataSet(send("GetHomeDatabaseBaseInformation", command(), null));
        List<String> sections = new ArrayList<>();
        Xml.children(home).forEach(e -> sections.add(e.getTagName()));
        assertEquals(List.of("ServerAttributeTypeSet", "ServerAttributeDefinitionSet", "ServerKindSet", "Server",
                "_Database"), sections);
        for (Element d : Xml.children(Xml.child(home, "ServerAttributeDefinitionSet"))) {
            for (String a : new String[] { "guid", "displayName", "system", "isSystemMaintained", "private", "history",
                    "inherits", "attributeTypeID", "multi" }) {
                assertTrue(a, d.hasAttribute(a));
            }
        }
        Element server = Xml.child(home, "Server");
        assertEquals("AB7e51-D1-A9", server.getAttribute("modifiedOnDefn"));
        assertEquals("AB7e51-D1-A10", server.getAttribute("modifiedTimeDefn"));
        assertEquals(DB, Xml.child(home, "_Database").getAttribute("guid"));
        String root = "<DRX>" + S + "<Param root=\"" + DB + "\"/></DRX>";
        assertEquals(6, guids(dataSet(send("GetServerKindSet", root, null))).size());
        assertEquals(18, guids(dataSet(send("GetServerAttributeDefinitionSet", root, null))).size());
        Element kinds = Xml.children(dataSet(send("GetKinds",
                "<DRX>" + S + "<DataSet><KindSet><KindID guid=\"AB7e51-D1-K5\"/></KindSet></DataSet></DRX>", null))).get(0);
        Element kind = Xml.child(kinds, "Kind");
        assertEquals("Object", kind.getAttribute("xmlTagName"));
        assertEquals(kind.getAttribute("guid"), kind.getAttribute("parentKindID"));
        Element types = Xml.children(dataSet(send("GetAttributeTypes",
                "<DRX>" + S + "<DataSet><AttributeTypeSet><AttributeTypeID guid=\"AB7e51-D1-T7\"/></AttributeTypeSet></DataSet></DRX>",
                null))).get(0);
        assertEquals(3, Xml.children(Xml.child(Xml.child(Xml.child(types, "AttributeType"), "AttributeTypeConstructor"),
                "Enumeration")).size());
        Element defs = Xml.children(dataSet(send("GetAttributeDefinitions", "<DRX>" + S
                + attachment("<AttributeDefinitionSet><AttributeDefinitionID guid=\"AB7e51-D1-A12\"/></AttributeDefinitionSet>")
                + "</DRX>", null))).get(0);
        assertEquals("true", Xml.child(defs, "AttributeDefinition").getAttribute("multi"));
    }

    @Test
    public void browseTheHierarchy() throws Exception {
        Element tree = dataSet(send("GetDepthLimitedTree", "<DRX>" + S + "<Param root=\"" + DB + "\" level=\"1\"/></DRX>",
                DB));
        assertEquals(List.of(DB, "AB7e51-F2", "AB7e51-P3"), guids(tree));
        Element object = Xml.children(nodes(DOC + "-4")).get(0);
        assertEquals("Object", object.getTagName());
        assertEquals(DOC, object.getAttribute("containerID"));
        assertEquals("AB7e51-M4-3", object.getAttribute("parentID"));
        assertEquals("1", object.getAttribute("childSequence"));
        assertEquals("The system <strong>shall</strong> start within 10 seconds.", value(object, "AB7e51-D1-A4"));
        assertEquals("2.1", value(object, "AB7e51-D1-A5"));
        Element links = Xml.child(object, "Links");
        Element link = Xml.child(links, "Link");
        assertEquals("AB7e51-L6", link.getAttribute("linkModule"));
        assertEquals("AB7e51-M5-2", link.getAttribute("source"));
        assertEquals("http://127.0.0.1/norms/startup", Xml.child(links, "ExternalLink").getAttribute("linkPath"));
        Element document = Xml.children(nodes(DOC)).get(0);
        assertEquals("2", document.getAttribute("baselineIndex"));
        assertEquals(DOC + "-V1", Xml.child(document, "Views").getAttribute("default"));
        assertEquals(List.of(DOC + "-1", DOC + "-3", DOC + "-7"), guids(Xml.child(document, "Children")));
        assertEquals(List.of("AB7e51-P3"), guids(dataSet(send("GetProjects", command(), null))));
    }

    @Test
    public void usersLogInAndChangeTheirPassword() throws Exception {
        String verify = "<Command>" + param("name", "string", "bert") + param("password", "string", "bert123") + "</Command>";
        Element info = Xml.child(dataSet(send("VerifyUser", verify, null)), "UserInformation");
        assertEquals("Bert", info.getAttribute("tdForename"));
        assertFailure("1800-004", send("VerifyUser", verify.replace("bert123", "wrong"), null));
        assertFailure("1800-008", send("VerifyUser", verify.replace("\"bert\"", "\"nobody\""), null));
        dataSet(send("ChangePassword", "<Command>" + param("name", "string", "bert") + param("oldPassword", "string", "bert123")
                + param("newPassword", "string", "bert456") + "</Command>", null));
        dataSet(send("VerifyUser", verify.replace("bert123", "bert456"), null));
    }

    private static String lock(String object, String session) throws Exception {
        return send("RequestLock", command(param("objectGuid", "string", object), param("sessionId", "string", session),
                param("instanceId", "string", "dwa-test"), param("attrdefGuid", "string", "")), object);
    }

    @Test
    public void lockEditAndReadBack() throws Exception {
        String object = DOC + "-6";
        Element granted = Xml.child(dataSet(lock(object, "session-1")), "Lock");
        assertEquals("GRANTED", granted.getAttribute("lockStatus"));
        String lockId = granted.getAttribute("lockId");
        String edit = command(param("newVal", "string", "42"), param("objectGuid", "string", object),
                param("attrdefGuid", "string", "AB7e51-D1-A13"), param("lockId", "string", lockId),
                param("releaseLock", "boolean", "true"));
        assertFailure("1900-009", send("EditObjectAttribute", edit.replace("\"42\"", "\"many\""), object));
        Element edited = Xml.children(dataSet(send("EditObjectAttribute", edit, object))).get(0);
        assertEquals("42", value(edited, "AB7e51-D1-A13"));
        assertEquals("anna", value(edited, "AB7e51-D1-A8"));
        assertEquals("42", value(Xml.children(nodes(object)).get(0), "AB7e51-D1-A13"));
        // the lock went with the edit
        assertFailure("1900-013", send("EditObjectAttribute", edit, object));
    }

    @Test
    public void aLockHeldByAnotherSessionIsRefusedWithItsHolder() throws Exception {
        String object = DOC + "-8";
        Element granted = Xml.child(dataSet(lock(object, "session-a")), "Lock");
        Element denied = Xml.child(dataSet(lock(object, "session-b")), "Lock");
        assertEquals("DENIED", denied.getAttribute("lockStatus"));
        assertEquals("anna", denied.getAttribute("lockedBy"));
        assertEquals(granted.getAttribute("lockedAt"), denied.getAttribute("lockedAt"));
        assertEquals("OBJECT", denied.getAttribute("lockScope"));
        // once session-a is no longer active its lock goes
        String register = "<Command>" + S + attachment("<Session id=\"session-b\"/>")
                + param("instanceId", "String", "dwa-test") + "</Command>";
        assertEquals("Success", payload(send("RegisterActiveSessions", register, null)).getAttribute("status"));
        Element again = Xml.child(dataSet(lock(object, "session-b")), "Lock");
        assertEquals("GRANTED", again.getAttribute("lockStatus"));
        Element released = Xml.child(dataSet(send("ReleaseLock", command(param("objectGuid", "string", object),
                param("attrdefGuid", "string", ""), param("lockId", "string", again.getAttribute("lockId"))), object)),
                "Lock");
        assertEquals("RELEASED", released.getAttribute("lockStatus"));
    }

    @Test
    public void unknownRequestsFail() throws Exception {
        assertEquals("Unrecognized message: SetTargetRole", send("SetTargetRole", command(), null));
        assertFailure("1661-001", send("GetNodes", "<Command>" + S + attachment("<Object guid=\"AB7e51-M4-99\"/>")
                + "</Command>", DOC));
        assertFailure("1800-004", send("GetProjects", "<Command><AuthenticationInformation user=\"anna\" password=\"x\"/></Command>", null));
        assertEquals("Success", payload(send("Ping", "still there", null)).getAttribute("status"));
        assertFailure("1650-000", send("PingException", "", null));
        // a request routed to a document's own handler is not this server's
        assertEquals(null, send("GetProjects", command(), DOC, "true"));
        dataSet(send("GetProjects", command(), DOC, "false"));
    }

    @Test
    public void createObjectsAndContainers() throws Exception {
        String create = "<DRX><CommandSequence>"
                + "<Command name=\"CreateObject\" id=\"0\" clientReference=\"tmp-1\"><DataSet><Object kindID=\"AB7e51-D1-K5\" parentID=\"AB7e51-M5-3\" childSequence=\"1\">"
                + "<Attributes><Attribute attributeDefinitionID=\"AB7e51-D1-A4\" value=\"Log in with a wrong password.\" plainValue=\"Log in with a wrong password.\" encoded=\"none\"/></Attributes>"
                + "</Object></DataSet></Command>"
                + "<Command name=\"CreateContainer\" id=\"1\" clientReference=\"tmp-2\"><DataSet><Container kindID=\"AB7e51-D1-K2\" parentID=\"AB7e51-P3\" childSequence=\"0\">"
                + "<Attributes><Attribute attributeDefinitionID=\"AB7e51-D1-A1\" value=\"Reviews\" plainValue=\"Reviews\" encoded=\"none\"/></Attributes>"
                + "</Container></DataSet></Command></CommandSequence></DRX>";
        Element first = payload(send("CompoundCommand", create, null));
        assertEquals("0", first.getAttribute("id"));
        Element object = Xml.children(Xml.child(first, "DataSet")).get(0);
        assertEquals("AB7e51-M5-5", object.getAttribute("guid"));
        Element second = (Element) first.getNextSibling();
        assertEquals("1", second.getAttribute("id"));
        assertEquals("_Folder", Xml.children(Xml.child(second, "DataSet")).get(0).getTagName());
        Element parent = Xml.children(nodes("AB7e51-M5-3")).get(0);
        assertEquals(List.of("AB7e51-M5-5", "AB7e51-M5-4"), guids(Xml.child(parent, "Children")));
    }

    private static String dxl(String... lines) throws Exception {
        // ErsGenericOperations sends the script as the dxlfragment parameter of RunDXL; the reply is returned bare.
        return send("RunDXL", command(param("dxlfragment", "string", String.join("\n", lines))), null);
    }

    @Test
    public void foldersAndProjectsByScript() throws Exception {
        String made = dxl("#include <scripting.dxl>", "string parent = \"AB7e51-F2\"",
                "string result = createFolderOrProject(\"Drafts\",true,parent)", "return_ result");
        assertTrue(made, made.matches("AB7e51-P[0-9]+"));
        dxl("string result = updateContainerName(\"" + made + "\",\"Drafts \\\"2\\\"\")", "return_ result");
        String children = dxl("string result = getChildrenOfContainer(\"AB7e51-F2\")", "return_ result");
        assertTrue(children, children.contains(made + ";Drafts \"2\";Project"));
        assertTrue(children, children.startsWith("AB7e51-M4;System Requirements;Formal,AB7e51-F7;Archive;Folder"));
        dxl("string result = removeContainer(\"" + made + "\")", "return_ result");
        assertFalse(dxl("string result = getChildrenOfContainer(\"AB7e51-F2\")").contains(made));
        assertEquals("AB7e51-F2;Specifications;Folder", dxl("Buffer buffer = create()",
                "Item item = getItemFromGuid(\"AB7e51-F2\")", "getNodeBasicDetails(buffer, item)"));
    }

    @Test
    public void viewsPagesAndFind() throws Exception {
        Element view = Xml.children(dataSet(send("GetView", command(param("guid", "string", DOC),
                param("viewID", "string", DOC + "-V2")), DOC))).get(0);
        assertEquals("_View", view.getTagName());
        assertEquals("Planning view", Xml.child(view, "ViewInfo").getAttribute("name"));
        assertEquals(8, Xml.children(Xml.child(view, "Columns")).size());
        assertTrue(Xml.children(dataSet(send("GetView", command(param("guid", "string", DOC),
                param("viewID", "string", DOC + "-V9")), DOC))).isEmpty());
        Element content = Xml.children(dataSet(send("GetViewContent", command(param("guid", "string", DOC),
                param("viewID", "string", DOC + "-V1"), param("startIndex", "integer", "0"),
                param("pageSize", "integer", "-1")), DOC))).get(0);
        assertEquals("8", content.getAttribute("requirementCount"));
        Element heading = Xml.children(content).get(2);
        assertEquals("Functional requirements", heading.getAttribute("text"));
        assertEquals("2", heading.getAttribute("paragraphNumber"));
        assertFalse(Xml.children(content).get(3).hasAttribute("text"));
        Element found = Xml.children(dataSet(find("SECONDS", DOC + "-1", "", false, false))).get(0);
        assertEquals(List.of(DOC + "-4", DOC + "-8"), guids(found));
        assertEquals(DOC + "-8", found.getAttribute("lastObjectCompared"));
        found = Xml.children(dataSet(find("start.* seconds", DOC + "-8", DOC + "-1", true, true))).get(0);
        assertEquals(List.of(DOC + "-4"), guids(found));
        assertTrue(guids(Xml.children(dataSet(find("nowhere", DOC + "-1", "", false, false))).get(0)).isEmpty());
        Element deferred = Xml.children(dataSet(send("GetLayoutDxl", command(attachment("<Object guid=\"" + DOC + "-5\"/>"),
                param("guid", "string", DOC + "-V1")), DOC))).get(0);
        assertEquals("bert", value(deferred, "AB7e51-D1-A17"));
    }

    private static String find(String term, String start, String end, boolean regExp, boolean backwards)
            throws Exception {
        return send("Find", command(param("guid", "string", DOC), param("viewID", "string", DOC + "-V1"),
                param("searchTerm", "string", term), param("startObject", "string", start),
                param("endObject", "string", end), param("isRegExp", "boolean", String.valueOf(regExp)),
                param("matchCase", "boolean", "false"), param("backwards", "boolean", String.valueOf(backwards))), DOC);
    }

    @Test
    public void aDocumentWithItsBaselines() throws Exception {
        Element typed = Xml.children(dataSet(send("GetDocument", command(param("guid", "string", DOC)), DOC))).get(0);
        assertEquals("TypedDocument", typed.getTagName());
        assertEquals(9, Xml.children(Xml.child(typed, "Content")).size());
        Element baseline = Xml.child(Xml.child(typed, "Baselines"), "Baseline");
        assertEquals(DOC + ":1", baseline.getAttribute("guid"));
        assertEquals("1", baseline.getAttribute("index"));
        Element old = Xml.children(nodes(DOC + ":1")).get(0);
        assertEquals(DOC, old.getAttribute("baselineOf"));
        assertEquals("R", old.getAttribute("userPermissions"));
        assertEquals(DOC + "-1:1", guids(Xml.child(old, "Children")).get(0));
        assertFailure("1900-001", lock(DOC + "-4:1", "session-1"));
    }

    private static String discussions(String command, String user) throws Exception {
        return send("ExecuteCommand", "<Command><AuthenticationInformation user=\"" + user + "\"/>"
                + param("commandObject", "string", command) + "</Command>", null);
    }

    @Test
    public void discussionsOnAnObject() throws Exception {
        Element list = Xml.children(Xml.parse(discussions("<DiscussionsCommand operation=\"list\" object=\"" + DOC
                + "-4\"/>", "anna"))).get(0);
        assertEquals(List.of(DOC + "-4X1"), guids(list));
        Element added = Xml.children(Xml.parse(discussions("<DiscussionsCommand operation=\"add\" object=\"" + DOC
                + "-5\" baselineIndex=\"2\"><Summary>Which log?</Summary><Body>Which log file?</Body></DiscussionsCommand>",
                "bert"))).get(0);
        String guid = added.getAttribute("guid");
        assertEquals("Which log?", Xml.child(added, "Summary").getTextContent());
        String comment = "<DiscussionsCommand operation=\"comment\" discussion=\"" + guid + "\"><Body>The audit log.</Body></DiscussionsCommand>";
        assertEquals("The audit log.", Xml.child(Xml.children(Xml.parse(discussions(comment, "anna"))).get(0), "Body")
                .getTextContent());
        Element error = Xml.children(Xml.parse(discussions("<DiscussionsCommand operation=\"close\" discussion=\""
                + guid + "\"/>", "anna"))).get(0);
        assertEquals("Error", error.getTagName());
        assertEquals("3", Xml.children(error).get(1).getTextContent());
        String close = "<DiscussionsCommand operation=\"close\" discussion=\"" + guid + "\"/>";
        assertEquals("true", Xml.children(Xml.parse(discussions(close, "bert"))).get(0).getAttribute("closed"));
        assertEquals("2", Xml.children(Xml.children(Xml.parse(discussions(comment, "anna"))).get(0)).get(1).getTextContent());
        discussions(close.replace("close", "reopen"), "bert");
        Element got = Xml.children(Xml.parse(discussions("<DiscussionsCommand operation=\"get\" discussion=\"" + guid
                + "\"/>", "anna"))).get(0);
        assertEquals("false", got.getAttribute("closed"));
        assertEquals(2, Xml.children(got, "Comment").size());
        discussions(close.replace("close", "delete"), "bert");
        Element gone = Xml.children(Xml.parse(discussions(close.replace("close", "get"), "bert"))).get(0);
        assertEquals("DRX", gone.getTagName());
    }

    @Test
    public void aPictureIsRead() throws Exception {
        Element object = Xml.children(nodes(DOC + "-5")).get(0);
        assertTrue(object.getAttribute("imageTag").contains("ref=\"diagram\""));
        Element a = Xml.children(dataSet(send("GetAttachment", command(param("objectGuid", "string", DOC + "-5"),
                param("reference", "string", "diagram"), param("stateVerifier", "string", "1"),
                param("variant", "string", "IMAGE")), DOC))).get(0);
        assertEquals("image/png", a.getAttribute("type"));
        byte[] png = Base64.getDecoder().decode(a.getTextContent());
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertFailure("1730-000", send("GetAttachment", command(param("objectGuid", "string", DOC + "-5"),
                param("reference", "string", "diagram"), param("stateVerifier", "string", "0"),
                param("variant", "string", "IMAGE")), DOC));
    }
}
