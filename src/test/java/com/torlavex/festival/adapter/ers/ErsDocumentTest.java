package com.torlavex.festival.adapter.ers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.FindResult;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.impl.data.PageContent;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.io.TypedOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document of the sample repository through the ERS adapter, as the program joins them (issue 5): its views,
 * pages, outline, find, links and baselines through the data model finder of a user's session, and the discussions
 * and pictures of its objects through the interfaces the adapter's factory makes.
 */
public class ErsDocumentTest {

    private static final Guid DOCUMENT = new ErsGuid("AB7e51-M4");

    private final SampleUser anna = new SampleUser("anna", "anna123");

    @BeforeClass
    public static void connect() {
        SampleUser.connect();
    }

    private Document document() {
        return (Document) anna.finder.findHierarchyObject(DOCUMENT);
    }

    private static List<Integer> absoluteNumbers(List<HierarchyObject> objects) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (HierarchyObject object : objects) {
            numbers.add(object.getAbsoluteNumber());
        }
        return numbers;
    }

    @Test
    public void theViewsAreListedAndTheDefaultViewRead() throws Exception {
        anna.call(() -> {
            List<String> names = new ArrayList<String>();
            for (ViewDefinition view : document().getViewGuids()) {
                names.add(view.getViewName());
            }
            assertEquals("[Standard view, Planning view]", names.toString());
            ViewDefinition standard = document().getView(document().getDefaultView());
            assertEquals("Standard view", standard.getViewName());
            assertEquals(4, standard.getColumns().size());
            assertTrue(standard.getColumns().get(1).isMainColumn());
            return null;
        });
    }

    @Test
    public void aPageIsReadFromTheStartAndAroundATarget() throws Exception {
        anna.call(() -> {
            Guid view = document().getDefaultView();
            PageContent first = document().getPage(view, 0, 3);
            assertEquals("[1, 2, 3]", absoluteNumbers(first.getChildNodes()).toString());
            assertEquals("Introduction", first.getChildNodes().get(0).getAttribute("Object Heading"));
            PageContent around = document().getPage(view, new ErsGuid("AB7e51-M4-5"), 1, 3);
            assertEquals("[4, 5, 6]", absoluteNumbers(around.getChildNodes()).toString());
            assertEquals(4, around.getTargetIndex());
            return null;
        });
    }

    @Test
    public void theOutlineHoldsTheHeadingsAndARowItsHeading() throws Exception {
        anna.call(() -> {
            Guid view = document().getDefaultView();
            List<String> outline = new ArrayList<String>();
            for (ViewContentElement heading : document().getViewHeadings(view).getObjectViewInfo()) {
                outline.add(heading.getParaNum() + " " + heading.getHeaderText());
            }
            assertEquals("[1 Introduction, 2 Functional requirements, 3 Performance]", outline.toString());
            assertEquals(new ErsGuid("AB7e51-M4-3"), document().getRowHeadingViewContentElement(view, new ErsGuid("AB7e51-M4-5")).getGuid());
            return null;
        });
    }

    @Test
    public void findNextAndPreviousMatchWrapAndMissTheText() throws Exception {
        anna.call(() -> {
            Guid view = document().getDefaultView();
            Guid first = document().getViewStart(view);
            Guid last = document().getViewEnd(view);
            FindResult next = document().findNext(view, "EXPORT", first, last, false, false, true);
            assertTrue(next.getMatched());
            assertEquals(new ErsGuid("AB7e51-M4-6"), next.getGuid());
            FindResult previous = document().findPrevious(view, "intro.*tion", next.getGuid(), first, true, false, true);
            assertTrue(previous.getMatched());
            assertEquals(first, previous.getGuid());
            FindResult wrapped = document().findNext(view, "Introduction", new ErsGuid("AB7e51-M4-7"), last, false, true, true);
            assertFalse(wrapped.getMatched());
            assertTrue(wrapped.getWrapped());
            assertEquals(first, wrapped.getGuid());
            assertFalse(document().findNext(view, "zebra", first, last, false, false, true).getMatched());
            return null;
        });
    }

    @Test
    public void anObjectsLinksAndExternalLinksAreRead() throws Exception {
        anna.call(() -> {
            HierarchyObject requirement = anna.finder.findHierarchyObject(new ErsGuid("AB7e51-M4-4"));
            List<Guid> sources = new ArrayList<Guid>();
            for (Link in : requirement.getInLinks()) {
                sources.add(in.getSourceGuid());
            }
            assertEquals("[AB7e51-M5-2]", sources.toString());
            HierarchyObject test = anna.finder.findHierarchyObject(new ErsGuid("AB7e51-M5-2"));
            assertEquals(requirement, test.getOutLinks().iterator().next().getTarget());
            ExternalLink norm = requirement.getExternalLinks().get(0);
            assertEquals("Performance standard", norm.getName());
            assertEquals(ExternalLink.Direction.OUT, norm.getDirection());
            return null;
        });
    }

    @Test
    public void aBaselinedDocumentIsReadWithItsBaselines() throws Exception {
        anna.call(() -> {
            Document baseline = (Document) anna.finder.findHierarchyObject(new ErsGuid("AB7e51-M4:1"));
            assertTrue(baseline.isBaselined());
            assertEquals("System Requirements", baseline.getPrimaryAttribute());
            Document live = (Document) anna.finder.findHierarchyObject(baseline.getLiveDocument());
            List<String> baselines = new ArrayList<String>();
            for (BaselineMetadata metadata : live.getBaselineMetadata()) {
                baselines.add(metadata.getIndex() + " " + metadata.getName());
            }
            assertEquals("[1 Release 1]", baselines.toString());
            return null;
        });
    }

    @Test
    public void aBaselineReadAfterItsLiveDocumentIsTheBaseline() throws Exception {
        anna.call(() -> {
            Document live = document();
            Document baseline = (Document) anna.finder.findHierarchyObject(new ErsGuid("AB7e51-M4:1"));
            assertEquals(new ErsGuid("AB7e51-M4:1"), baseline.getGuid());
            assertTrue(baseline.isBaselined());
            assertEquals("1", baseline.getBaselineIndex().toString());
            assertFalse(live.isBaselined());
            assertEquals("2", live.getBaselineIndex().toString());
            return null;
        });
    }

    @Test
    public void discussionsAreAddedCommentedClosedReopenedDeletedAndListed() throws Exception {
        final Guid object = new ErsGuid("AB7e51-M4-8");
        anna.call(() -> {
            ServerDiscussions.DiscussionsOperationManager discussions = ServerInterfaceFactory.getFactory("ers-sample")
                .makeDiscussionsOperationManager("ers-sample", anna.identifiableObjects);
            BaselineIndexType seen = document().getBaselineIndex();
            Guid discussion = discussions.addDiscussion(object, new DrmlValueImpl("Is 2 seconds enough?"),
                new DrmlValueImpl("For <strong>every</strong> search?"), seen);
            discussions.addComment(discussion, new DrmlValueImpl("Yes."), seen);
            discussions.setDiscussionClosed(discussion, true, new DrmlValueImpl("Agreed."), seen);
            assertTrue(discussions.getDiscussion(discussion).isClosed());
            discussions.setDiscussionClosed(discussion, false, null, seen);

            List<CacheableDiscussion> listed = discussions.getDiscussions(object);
            assertEquals(1, listed.size());
            assertEquals(discussion, listed.get(0).getGuid());
            assertFalse(listed.get(0).isClosed());
            assertEquals("Is 2 seconds enough?", listed.get(0).getSummary().toString());
            assertEquals("anna", listed.get(0).getCreatedBy());
            assertEquals(seen, listed.get(0).getContainingModuleVersion());
            List<String> comments = new ArrayList<String>();
            for (CacheableComment comment : discussions.getComments(discussion)) {
                comments.add(comment.getCommentBody().toString());
            }
            assertEquals("[For <strong>every</strong> search?, Yes., Agreed.]", comments.toString());

            discussions.deleteDiscussion(discussion);
            assertTrue(discussions.getDiscussions(object).isEmpty());
            return null;
        });
    }

    @Test
    public void aPicturesBytesAreRead() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<String> contentType = new ArrayList<String>();
        anna.call(() -> {
            HierarchyObject pictured = anna.finder.findHierarchyObject(new ErsGuid("AB7e51-M4-5"));
            String picture = pictured.getPicture().toString();
            Matcher reference = Pattern.compile("ref=\"([^\"]*)\"").matcher(picture);
            Matcher stateVerifier = Pattern.compile("sv=\"([^\"]*)\"").matcher(picture);
            assertTrue(picture, reference.find() && stateVerifier.find());
            ServerInterfaceFactory.getFactory("ers-sample").makeAttachmentsInterface("ers-sample").readAttachment(
                new TypedOutputStream() {
                    public void setContentType(String type) {
                        contentType.add(type);
                    }

                    public void write(byte[] content, int offset, int length) {
                        bytes.write(content, offset, length);
                    }

                    public void flush() {
                    }
                }, pictured.getGuid(), reference.group(1), stateVerifier.group(1), AttachmentVariant.IMAGE);
            return null;
        });
        assertEquals("[image/png]", contentType.toString());
        assertEquals("\u0089PNG", new String(bytes.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1));
    }
}
