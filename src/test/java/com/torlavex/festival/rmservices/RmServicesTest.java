package com.torlavex.festival.rmservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeComparator;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The service layer's jobs through /dwa's Spring context as the program builds it, against the sample repository of
 * the started program (ers-sample, served by the stand-in repository server): each call is one of the context's
 * service beans, made as anna (or bert) with a user session bound to the thread. Skipped when no program is started.
 */
public class RmServicesTest {

    private static final Urn SAMPLE = UrnUtils.getUrnFromRepository("ers-sample");
    private static final Guid SPECIFICATIONS = new ErsGuid("AB7e51-F2");
    private static final Guid REQUIREMENTS = new ErsGuid("AB7e51-M4");
    private static final Guid START_UP = new ErsGuid("AB7e51-M4-4");
    private static final Guid LOGINS = new ErsGuid("AB7e51-M4-5");
    private static final Guid STANDARD_VIEW = new ErsGuid("AB7e51-M4-V1");

    private static FileSystemXmlApplicationContext context;
    private static RmCore core;
    private static RmView view;
    private static RmSession session;
    private static RmDiscussions discussions;
    private static RmAddressing addressing;
    private static RmAttachments attachments;

    private UserSessionContext anna;

    @BeforeClass
    public static void loadTheContext() {
        URI broker = URI.create(ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.BROKER_URL));
        try (Socket probe = new Socket(broker.getHost(), broker.getPort())) {
            context = new FileSystemXmlApplicationContext("001_torlavex/src/main/webapp/WEB-INF/applicationContext.xml");
        } catch (Exception e) {
            Assume.assumeNoException("the program is not started", e);
        }
        core = (RmCore) context.getBean("rmcore");
        view = (RmView) context.getBean("rmview");
        session = (RmSession) context.getBean("rmsession");
        discussions = (RmDiscussions) context.getBean("rmdiscussions");
        addressing = (RmAddressing) context.getBean("rmaddressing");
        attachments = (RmAttachments) context.getBean("rmattachments");
    }

    @AfterClass
    public static void closeTheContext() {
        if (context != null) {
            context.close();
        }
    }

    @Before
    public void logIn() {
        anna = user("anna", "anna123");
        UserSession.setUserSessionContext(anna);
    }

    @After
    public void logOut() {
        UserSession.setUserSessionContext(anna);
        session.closeSession(anna.getUniversalSessionIdentifier());
        UserSession.setUserSessionContext(null);
    }

    private static UserSessionContext user(String name, String password) {
        return new UserSessionContext(name + "-" + System.nanoTime(),
            Collections.singletonList(new Credentials(SAMPLE, name, password, null)));
    }

    /**
     * Calls the services as another user, in that user's own session.
     */
    private static <T> T as(UserSessionContext user, Callable<T> call) throws Exception {
        UserSessionContext caller = UserSession.getUserSessionContext();
        UserSession.setUserSessionContext(user);
        try {
            return call.call();
        } finally {
            session.closeSession(user.getUniversalSessionIdentifier());
            UserSession.setUserSessionContext(caller);
        }
    }

    private static List<String> names(List<TreeNode> nodes) {
        List<TreeNode> sorted = new ArrayList<TreeNode>(nodes);
        Collections.sort(sorted, new TreeNodeComparator(Locale.ENGLISH));
        List<String> names = new ArrayList<String>();
        for (TreeNode node : sorted) {
            names.add(node.getPrimaryAttributeValue() + " " + node.getType());
        }
        return names;
    }

    private static Map<String, AttributeValue> attributes(Guid object) {
        Map<String, AttributeValue> values = new HashMap<String, AttributeValue>();
        for (AttributeValue value : core.getAllAttributeValues(object).getValues()) {
            values.put(value.getDisplayName(), value);
        }
        return values;
    }

    @Test
    public void theRepositoryRootAndAFoldersChildrenAreTreeNodes() {
        Guid root = core.getRootGuid(SAMPLE);
        TreeNode rootNode = core.getTreeRoot(new DefaultTreeViewDefinitionImpl(), root).getNodes().get(0);
        assertEquals("Sample Database DATABASE", names(Collections.singletonList(rootNode)).get(0));
        assertEquals(Arrays.asList("Alpha Project PROJECT", "Specifications FOLDER"), names(core.getChildren(null, root).getNodes()));
        List<TreeNode> children = core.getChildren(null, SPECIFICATIONS).getNodes();
        assertEquals(Arrays.asList("Archive FOLDER", "System Requirements DOCUMENT"), names(children));
        assertEquals(SPECIFICATIONS, children.get(0).getParent());
        assertEquals("a document's children are its baselines", Arrays.asList("System Requirements BASELINE_ENTRY"),
            names(core.getChildren(null, REQUIREMENTS).getNodes()));
    }

    @Test
    public void treeNodesAreOrderedByNameIgnoringCaseThenByGuid() {
        TreeNodeImpl beta = new TreeNodeImpl(new ErsGuid("AB7e51-F9"), null);
        beta.setPrimaryAttributeValue("beta");
        TreeNodeImpl alpha = new TreeNodeImpl(new ErsGuid("AB7e51-F8"), null);
        alpha.setPrimaryAttributeValue("Alpha");
        TreeNodeImpl otherAlpha = new TreeNodeImpl(new ErsGuid("AB7e51-F10"), null);
        otherAlpha.setPrimaryAttributeValue("alpha");
        TreeNodeImpl unreadable = new TreeNodeImpl(new ErsGuid("AB7e51-F11"), null);
        List<TreeNode> nodes = new ArrayList<TreeNode>(Arrays.<TreeNode>asList(beta, alpha, unreadable, otherAlpha));
        Collections.sort(nodes, new TreeNodeComparator(Locale.ENGLISH));
        assertEquals(Arrays.<TreeNode>asList(unreadable, otherAlpha, alpha, beta), nodes);
    }

    @Test
    public void anObjectsAttributeValuesCarryTheirTypesAndEditPermissions() {
        Map<String, AttributeValue> values = attributes(START_UP);
        assertEquals("16", values.get("Effort").getValue().toString());
        assertEquals(ValueType.FundamentalType.STRING, values.get("Short Title").getType().getFundamentalType());
        assertTrue(values.get("Short Title").getUserPermissions().isModifiable());
        assertTrue(values.get("Created By").getType().isSystemMaintained());
        assertFalse("system maintained", values.get("Created By").getUserPermissions().isModifiable());
        assertFalse(core.getAllAttributeValues(START_UP).isBaselinedDocument());
    }

    @Test
    public void attributeValueTypesFollowTheTypeSystemWithTheirConstraints() {
        Map<String, AttributeValue> values = attributes(START_UP);
        assertEquals(ValueType.FundamentalType.INTEGER, values.get("Effort").getType().getFundamentalType());
        ValueTypeImpl.MinMaxConstraint<?> effort = (ValueTypeImpl.MinMaxConstraint<?>) values.get("Effort").getType().getConstraints()[0];
        assertEquals(Arrays.asList(0, 1000), Arrays.asList(effort.getMinimumValue(), effort.getMaximumValue()));
        assertEquals("no minimum and maximum", 0, values.get("Weight").getType().getConstraints().length);
        assertEquals(ValueType.FundamentalType.DECIMAL, values.get("Weight").getType().getFundamentalType());
        assertEquals(ValueType.FundamentalType.DATE, values.get("Due Date").getType().getFundamentalType());
        assertEquals(ValueType.FundamentalType.DATETIME, values.get("Reviewed At").getType().getFundamentalType());
        assertEquals(ValueType.FundamentalType.USERNAME, values.get("Owner").getType().getFundamentalType());
        assertEquals(ValueType.FundamentalType.TEXT, values.get("Object Text").getType().getFundamentalType());
        ValueTypeImpl.EnumerationConstraint priority = (ValueTypeImpl.EnumerationConstraint) values.get("Priority").getType().getConstraints()[0];
        assertEquals("{0=High, 1=Medium, 2=Low}", priority.getEnumerationValues().toString());
        assertFalse(priority.isMultiValue());
        ValueTypeImpl.EnumerationConstraint platforms = (ValueTypeImpl.EnumerationConstraint) values.get("Platforms").getType().getConstraints()[0];
        assertEquals("{0=Windows, 1=Linux, 2=macOS}", platforms.getEnumerationValues().toString());
        assertTrue(platforms.isMultiValue());
    }

    @Test
    public void anObjectIsLockedWrittenAndReleased() throws Exception {
        final Guid shortTitle = attributes(START_UP).get("Short Title").getAttributeDefinition();
        String title = "Start-up " + System.nanoTime();
        assertTrue(core.lockObject(START_UP, shortTitle).isLockHeld());
        LockStatus refused = as(user("bert", "bert123"), () -> core.lockObject(START_UP, shortTitle));
        assertFalse(refused.isLockHeld());
        assertEquals("anna", refused.getUser());
        assertEquals(LockStatus.Scope.OBJECT, refused.getScope());
        core.writeValueAndUnlock(new DrmlValueImpl(title), START_UP, shortTitle);
        assertFalse(core.releaseLock(START_UP).isLockHeld());
        assertFalse(core.getLockStatus(START_UP).isLockHeld());
        assertEquals(title, as(user("bert", "bert123"), () -> core.getAttributeValue(START_UP, shortTitle)).getValue().toString());
    }

    @Test
    public void aDocumentIsReadThroughItsViews() {
        List<String> views = new ArrayList<String>();
        for (DocumentViewDefinition definition : view.getViewDefinitions(REQUIREMENTS).getDefinitions()) {
            views.add(definition.getViewName());
        }
        assertEquals(Arrays.asList("Standard view", "Planning view"), views);
        DocumentViewDefinition standard = (DocumentViewDefinition) view.getDefaultViewDefinition(REQUIREMENTS);
        assertEquals(STANDARD_VIEW, standard.getViewGuid());

        AppliedViewId applied = view.getAppliedViewId(REQUIREMENTS, STANDARD_VIEW);
        ViewResults page = view.getViewContent(applied, 0, 20, null);
        List<String> parts = new ArrayList<String>();
        for (ViewPart part : page.getViewPartList()) {
            parts.add(part.getParagraphNumber());
        }
        assertEquals(Arrays.asList("1", "1.1", "2", "2.1", "2.2", "2.3", "3", "3.1"), parts);
        ViewPart startUp = page.getViewPartList().get(3);
        assertEquals(START_UP, startUp.getObjectGuid());
        assertTrue(startUp.hasDiscussions());
        assertTrue(startUp.hasInLinks() && startUp.hasOutLinks());
        assertEquals(4, page.getColumnTypes().size());
        assertEquals("the identifier column: the document's prefix and the absolute number", "SR4",
            startUp.getCellContents().get(0).getAttributeValue().getValue().toString());

        ViewResults around = view.getViewContent(applied, LOGINS, 1, 2, null);
        assertEquals(START_UP, around.getViewPartList().get(0).getObjectGuid());
    }

    @Test
    public void aBaselineIsReadWithTheDiscussionsRaisedUpToIt() {
        Guid release1 = new ErsGuid("AB7e51-M4:1");
        ViewResults page = view.getViewContent(view.getAppliedViewId(release1, STANDARD_VIEW), 0, 20, new BaselineIndexType("1"));
        Map<Guid, Boolean> discussed = new HashMap<Guid, Boolean>();
        for (ViewPart part : page.getViewPartList()) {
            discussed.put(part.getObjectGuid(), part.hasDiscussions());
        }
        assertEquals("raised in version 2", false, discussed.get(new ErsGuid("AB7e51-M4-4:1")));
        assertEquals("raised in version 1", true, discussed.get(new ErsGuid("AB7e51-M4-6:1")));
    }

    @Test
    public void aDocumentIsSearchedAndOutlined() {
        FindResult found = view.findNext(REQUIREMENTS, STANDARD_VIEW, "log", new ErsGuid("AB7e51-M4-1"), new ErsGuid("AB7e51-M4-8"),
            false, false, true);
        assertTrue(found.getMatched());
        assertEquals(LOGINS, found.getGuid());
        List<String> headings = new ArrayList<String>();
        for (HeadingDefinition heading : view.getViewHeadings(REQUIREMENTS, STANDARD_VIEW)) {
            headings.add(heading.getParagraphNumber() + " " + heading.getHeaderText());
        }
        assertEquals(Arrays.asList("1 Introduction", "2 Functional requirements", "3 Performance"), headings);
        assertEquals(new ErsGuid("AB7e51-M4-3"), view.getRowHeading(REQUIREMENTS, STANDARD_VIEW, LOGINS, 1));
    }

    @Test
    public void anObjectsLinkEndPointsAreListed() {
        Pair<List<InternalLinkContent>, List<ExternalLinkContent>> links = core.getLinkEndpoints(START_UP);
        InternalLinkContent in = links.getFirst().get(0);
        assertEquals(1, links.getFirst().size());
        assertEquals("Test Specification", in.getDocumentName());
        assertEquals(2, in.getAbsoluteNumber());
        assertEquals("Performance standard", links.getSecond().get(0).getName());
    }

    @Test
    public void discussionsAreListedAddedAndCommented() {
        Discussion raised = discussions.getDiscussionsOnObject(START_UP).get(0);
        assertEquals("Is 10 seconds measured from power-on?", raised.getSummary().toString());
        assertEquals("From power-on.", discussions.getComment(raised.getComments().get(1)).getCommentBody().toString());

        Guid added = discussions.addDiscussionOnObject(LOGINS, new DrmlValueImpl("Which logins?"),
            new DrmlValueImpl("Failed ones too?"), null, -1);
        discussions.addCommentToDiscussion(added, new DrmlValueImpl("Yes, all of them."), null, -1, LOGINS);
        Discussion discussion = discussions.getDiscussion(added);
        assertEquals("anna", discussion.getCreatedByUserName());
        assertTrue("its author may close it", discussion.canChangeStatus());
        assertEquals("Yes, all of them.", discussions.getComment(discussion.getComments().get(1)).getCommentBody().toString());
        assertTrue(discussions.getDiscussionsExistsIndicator(REQUIREMENTS, Arrays.asList(LOGINS), null).get(LOGINS));
        discussions.deleteDiscussion(added);
    }

    @Test
    public void aUrnAndAUrlAreResolvedToAddresses() {
        ObjectAddress object = (ObjectAddress) addressing.getAddress(new TorlavexUrn(core.getUrn(START_UP).toUrnString()));
        assertEquals(Address.DestinationType.OBJECT, object.getDestinationType());
        assertEquals(REQUIREMENTS, object.getDocumentGuid());
        ObjectAddress inView = (ObjectAddress) addressing.getAddress(addressing.makeUri(START_UP, STANDARD_VIEW));
        assertEquals(START_UP, inView.getObjectGuid());
        assertEquals(STANDARD_VIEW, inView.getViewGuid());
    }

    @Test
    public void addressesAreOfTheirTargetsKinds() {
        assertEquals(SPECIFICATIONS, ((ContainerAddress) addressing.getAddress(new TorlavexUrn(core.getUrn(SPECIFICATIONS).toUrnString())))
            .getContainerGuid());
        Address document = addressing.getAddress(new TorlavexUrn(core.getUrn(REQUIREMENTS).toUrnString()), "Planning view");
        assertEquals(Address.DestinationType.MODULE, document.getDestinationType());
        assertEquals(new ErsGuid("AB7e51-M4-V2"), ((ObjectAddress) document).getViewGuid());
        assertEquals(START_UP, ((ObjectAddress) addressing.getAddress(REQUIREMENTS, "4")).getObjectGuid());
        assertRefused(AddressingException.Reason.INVALID_ABSOLUTE_NO, () -> addressing.getAddress(REQUIREMENTS, "99"));
        assertRefused(AddressingException.Reason.LINKMODULE_URL_NOT_SUPPORTED,
            () -> addressing.getAddress(new TorlavexUrn("urn:torlavex:ers-sample:L6")));
    }

    private static void assertRefused(AddressingException.Reason reason, Callable<Address> call) {
        try {
            fail("resolved to " + call.call());
        } catch (AddressingException e) {
            assertEquals(reason, e.getReason());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anAttachmentsBytesAreWritten() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final String[] type = new String[1];
        attachments.readAttachment(new TypedOutputStream() {
            public void setContentType(String contentType) {
                type[0] = contentType;
            }

            public void write(byte[] b, int offset, int length) {
                bytes.write(b, offset, length);
            }

            public void flush() {
            }
        }, LOGINS, "diagram", "1", AttachmentVariant.IMAGE);
        assertEquals("image/png", type[0]);
        assertArrayEquals(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAF0lEQVR4nGM4ISeHFTFQUQKH+AkqSgAAZj9BAVlq53UAAAAASUVORK5CYII="),
            bytes.toByteArray());
    }

    @Test
    public void aClosedSessionKeepsNoDataModelSession() {
        DataModelFinder finder = (DataModelFinder) context.getBean("dataModelFinder");
        core.getRootGuid(SAMPLE);
        assertNotNull(finder.getDataModelSession(anna.getUniversalSessionIdentifier()));
        session.closeSession(anna.getUniversalSessionIdentifier());
        assertNull(finder.getDataModelSession(anna.getUniversalSessionIdentifier()));
        assertEquals("the session opens again", Arrays.asList("Alpha Project PROJECT", "Specifications FOLDER"),
            names(core.getChildren(null, core.getRootGuid(SAMPLE)).getNodes()));
    }
}
