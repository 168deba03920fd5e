/*
 * Runs import documents through the composer document parser, which builds commands and hands them
 * to the repository's generic operations. The repository here is a recording implementation that
 * keeps every command it is given and sets a document URN when the parser left none. The first
 * test shows the order of the batches: a create command, a group of attribute-type definitions,
 * and a group of object amendments ending with a document summary. The user session set before
 * each test supplies the user that the summary reports, and it is cleared afterwards. Refused
 * documents raise ComposerIntegrationException with a code and status 400, and no command runs.
 */
package com.torlavex.festival.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generic.ScriptTreeNode;
import com.torlavex.festival.generic.ServerGenericOperations;
import com.torlavex.festival.rest.abdera.composer.model.ComposerDocumentParser;
import com.torlavex.festival.rest.command.AmendObject;
import com.torlavex.festival.rest.command.Attribute;
import com.torlavex.festival.rest.command.CreateDocument;
import com.torlavex.festival.rest.command.DocumentSummary;
import com.torlavex.festival.rest.command.GroupEdit;
import com.torlavex.festival.rest.command.context.BasicCommandContext;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;
import com.torlavex.festival.rest.command.context.CommandContextMap.CommandKey;
import com.torlavex.festival.rest.exceptions.ComposerIntegrationException;
import com.torlavex.festival.rest.result.DocumentResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The commands a document sent for import becomes, as the composer document parser builds them and hands
 * them to a repository's generic operations, and the documents it refuses.
 */
public class ComposerDocumentParserTest {

    /**
     * The opening of the root element with its namespaces, left unclosed so each document adds its
     * own attributes and the closing '>'.
     */
    static final String HEAD = "<?xml version='1.0'?>\n<base:document xmlns:base='http://jazz.net/xmlns/alm/rm/Base/v0.1'"
        + " xmlns:h='http://www.w3.org/TR/REC-html40' xmlns:style='http://schema.ibm.com/rdm/2008/attribute/style'"
        + " xmlns:Attribute='http://schema.ibm.com/rdm/2008/Attribute'";

    /**
     * A document with a description, an enumeration for its objects, a string attribute for both the document and its
     * objects, a heading, a requirement with a value, a paragraph with a picture, an empty paragraph, a table, a value
     * of the document and a link.
     */
    static final String DOCUMENT = HEAD + " base:parentLocation='urn:torlavex:ers-sample:F7' base:name='Imported'"
        + " base:href='http://127.0.0.1/composer/doc1'>"
        + "<base:description><h:p>An imported document</h:p></base:description>"
        + "<style:artifactAttributes><style:attributeGroupStyle namespace='ns' displayName='Req'>"
        + "<style:enumerationAttributeStyle id='prio' displayName='Priority' type='enum'>"
        + "<style:enumerationLiteralStyle id='h' displayName='High'/><style:enumerationLiteralStyle id='l' displayName='Low'/>"
        + "</style:enumerationAttributeStyle><style:attributeStyle id='owner' displayName='Owner' type='string'/>"
        + "</style:attributeGroupStyle></style:artifactAttributes>"
        + "<style:documentAttributes><style:attributeGroupStyle namespace='ns' displayName='Req'>"
        + "<style:attributeStyle id='owner' displayName='Owner' type='string'/>"
        + "</style:attributeGroupStyle></style:documentAttributes>"
        + "<h:body><h:h1 id='a1'>Overview</h:h1><h:p id='a2' isRequirement='true'>The tool shall import."
        + "<Attribute:enumerationAttribute key='ns#prio' value='h'/></h:p>"
        + "<h:p id='a3'>See <h:img id='pic1'/></h:p><h:p> </h:p><h:table><h:tr><h:td>cell</h:td></h:tr></h:table></h:body>"
        + "<Attribute:stringAttribute key='ns#owner' value='anna'/>"
        + "<base:link href='http://127.0.0.1/other' title='Other'/>"
        + "</base:document>";

    /** The generic operations of a repository that keeps the commands it runs and names the document it makes. */
    private static final class Recording implements ServerGenericOperations {
        /**
         * Each command handed to executeCommands, in order; a GroupEdit stays a single entry and
         * its inner commands are not spread out.
         */
        final List<ActionCommand> run = new ArrayList<ActionCommand>();
        /**
         * The basic context from the last executeCommands call, from which the tests read the URL,
         * session id and link text the parser stored.
         */
        BasicCommandContext document;

        public RestCommandFactory getCommandFactory() {
            return new RestCommandFactory();
        }

        /**
         * Drains the iterator to keep the commands, then does the repository's part of naming a
         * new document. If the parser left no URN in the basic context, M9 is set there, and the
         * parser's result reports it back.
         */
        public void executeCommands(CommandContextMap<CommandKey, CommandContext> context, Iterator<ActionCommand> commands) {
            commands.forEachRemaining(run::add);
            document = (BasicCommandContext) context.get(CommandKey.DOCUMENT_BASIC);
            // A document written to a given URN already has one in the context, and that URN is
            // kept.
            if (null == document.getDocumentUrn()) {
                document.setDocumentUrn(new TorlavexUrn("urn:torlavex:ers-sample:M9"));
            }
        }

        /**
         * The parser copies this text into the context; the first test asserts it as the recent
         * link string.
         */
        public String getRecentLinkText() {
            return "Verifies";
        }

        /**
         * The parser is not expected to touch the hierarchy, so any of these calls throws and
         * fails the test.
         */
        public Urn createFolderOrProject(String name, boolean isProject, Guid parent) {
            throw new UnsupportedOperationException();
        }

        public void removeContainer(Guid id) {
            throw new UnsupportedOperationException();
        }

        public void updateContainerName(Guid id, String newName, Date lastModified) {
            throw new UnsupportedOperationException();
        }

        public List<ScriptTreeNode> getChildrenBasicDetails(Guid id) {
            throw new UnsupportedOperationException();
        }

        public ScriptTreeNode getBasicDetails(Guid id) {
            throw new UnsupportedOperationException();
        }

        public void close() {
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so the recorded commands start empty
     * every time.
     */
    private final Recording repository = new Recording();

    @Before
    public void user() {
        // The credentials' user name is what the document summary reports as its current user.
        UserSession.setUserSessionContext(new UserSessionContext("s1", Collections.singletonList(
            new Credentials(new TorlavexUrn("urn:torlavex:ers-sample"), "anna", "anna123", null))));
    }

    @After
    public void noUser() {
        // Cleared so that no later test sees this session.
        UserSession.setUserSessionContext(null);
    }

    private DocumentResult parse(String document, Urn urn) {
        // "i1" ends up as the session id in the basic context; a null urn makes the parser create
        // a new document under the document's parentLocation.
        return new ComposerDocumentParser(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), urn, "i1")
            .build(repository);
    }

    @Test
    public void aNewDocumentIsCreatedThenTypedThenFilledAndSummedUp() {
        DocumentResult result = parse(DOCUMENT, null);
        // M9 comes from Recording because no URN was given, and the title comes from base:name.
        assertEquals("urn:torlavex:ers-sample:M9 Imported", result.getDocUrn() + " " + result.getTitle());
        assertEquals("http://127.0.0.1/composer/doc1 i1 Verifies", repository.document.getDocumentUrl() + " "
            + repository.document.getSessionId() + " " + repository.document.getRecentLinkString());
        // Three batches: the create command, the attribute types, then the body with its summary.
        assertEquals(3, repository.run.size());

        CreateDocument create = (CreateDocument) repository.run.get(0);
        // The parent comes from parentLocation, the name from base:name and the description from
        // the text of base:description.
        assertEquals("urn:torlavex:ers-sample:F7 Imported An imported document",
            create.getParentUrn() + " " + create.getName() + " " + create.getDescription());

        List<String> types = new ArrayList<String>();
        for (ActionCommand command : ((GroupEdit) repository.run.get(1)).getCommands()) {
            Attribute a = (Attribute) command;
            types.add(a.getId() + " " + a.getName() + " " + a.getType() + " " + a.getScope() + " " + a.getKeyValues());
        }
        // Sorted so the check does not depend on the order in which the parser emits the two
        // types.
        Collections.sort(types);
        // owner is declared for both artifacts and the document, so its scope is BOTH; prio is
        // declared only for artifacts, so its scope is OBJECT. Each name joins a prefix, the
        // group's display name and the attribute's display name, as in RRC_Req_Owner. Only the
        // enumeration maps literal ids to display names, for example h=High.
        assertEquals("[ns#owner RRC_Req_Owner STRING BOTH {}, ns#prio RRC_Req_Priority ENUMERATION OBJECT {h=High, l=Low}]",
            types.toString());

        List<ActionCommand> body = ((GroupEdit) repository.run.get(2)).getCommands();
        // Three amendments and the summary: the blank paragraph and the table, neither of which
        // has an id, add no command.
        assertEquals(4, body.size());
        AmendObject heading = (AmendObject) body.get(0);
        AmendObject requirement = (AmendObject) body.get(1);
        AmendObject picture = (AmendObject) body.get(2);
        // The content is a DOM document whose root keeps the source element's local name, here h1.
        assertEquals("a1 false h1 Overview", heading.getId() + " " + heading.isRequirement() + " "
            + heading.getContent().getDocumentElement().getLocalName() + " " + heading.getContent().getDocumentElement().getTextContent());
        // isRequirement='true' marks the object as a requirement, and the nested
        // enumerationAttribute becomes an attribute value rather than text.
        assertEquals("a2 true {ns#prio=h} The tool shall import.", requirement.getId() + " " + requirement.isRequirement()
            + " " + requirement.getAttributeValues() + " " + requirement.getContent().getDocumentElement().getTextContent());
        assertTrue(heading.getSpecialTags().isEmpty());
        // The id of the image inside the paragraph is recorded as an attachment special tag,
        // stored as a String array.
        assertArrayEquals(new String[] { "pic1" }, (String[]) picture.getSpecialTags().get(AmendObject.SpecialTag.ATTACHMENT));

        DocumentSummary summary = (DocumentSummary) body.get(3);
        // The summary takes the document-level string attribute, each base:link as a map from href
        // to title, and the session's user.
        assertEquals("{ns#owner=anna} {http://127.0.0.1/other=Other} anna", summary.getAttributeValues() + " "
            + summary.getBaseHyperLinks() + " " + summary.getCurrentUser());
    }

    @Test
    public void aDocumentNamedByItsUrnIsWrittenAgainNotCreated() {
        // Without a parent and with the given URN M5, the existing document is written again.
        DocumentResult result = parse(DOCUMENT.replace(" base:parentLocation='urn:torlavex:ers-sample:F7'", ""),
            new TorlavexUrn("urn:torlavex:ers-sample:M5"));
        assertEquals("urn:torlavex:ers-sample:M5", result.getDocUrn().toUrnString());
        assertFalse(repository.run.get(0) instanceof CreateDocument);
        // Only the type batch and the body batch run, since there is nothing to create; Recording
        // leaves the M5 URN in place.
        assertEquals(2, repository.run.size());
    }

    @Test
    public void aDocumentWithoutItsNameOrNotWellFormedIsRefused() {
        // No base:name gives CDI9.
        assertRefused("CDI9", HEAD + " base:parentLocation='urn:torlavex:ers-sample:F7'><h:body/></base:document>");
        // An unclosed h:body makes the XML not well formed and gives CDI0.
        assertRefused("CDI0", HEAD + " base:parentLocation='urn:torlavex:ers-sample:F7' base:name='Imported'><h:body>");
        // Neither refused document reached the repository.
        assertTrue(repository.run.isEmpty());
    }

    private void assertRefused(String code, String document) {
        try {
            parse(document, null);
            // fail() throws an AssertionError, which the catch below does not handle, so a
            // document that is accepted fails the test with the expected code as its message.
            fail(code);
        } catch (ComposerIntegrationException e) {
            assertEquals(code + " 400", e.getCodeString() + " " + e.getHttpStatusCode());
        }
    }
}
