/*
 * Drives a remote repository by building DXL scripts and sending them over one ErsComms channel,
 * then turning the text each script returns into URNs, tree nodes or attachment mappings. Each
 * remote operation creates a DxlCommand, sets it to run in eval, includes scripting.dxl, appends
 * statements, ends with a return line and calls runDXL, whose string reply is its only result.
 * Guid strings that come back are wrapped in ErsGuid and converted to URNs for the repository id
 * fixed at construction. Node listings arrive as comma-separated entries of three
 * semicolon-separated fields, which getTreeNodeDetails and getKindType parse.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.adapter.ers.scripting.ErsScriptTreeNodeImpl;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generic.ScriptTreeNode;
import com.torlavex.festival.generic.ServerGenericOperations;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestCommandFactory;
import com.torlavex.festival.rest.command.AmendObject;
import com.torlavex.festival.rest.command.AttachmentMapping;
import com.torlavex.festival.rest.command.AttachmentWrite;
import com.torlavex.festival.rest.command.Attribute;
import com.torlavex.festival.rest.command.CreateDocument;
import com.torlavex.festival.rest.command.DocumentSummary;
import com.torlavex.festival.rest.command.GroupEdit;
import com.torlavex.festival.rest.command.context.AttachmentMapContext;
import com.torlavex.festival.rest.command.context.AttachmentWriteContext;
import com.torlavex.festival.rest.command.context.BasicCommandContext;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;
import com.torlavex.festival.rest.command.context.CommandContextMap.CommandKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ErsGenericOperations implements ServerGenericOperations {

    /**
     * Obtained from IdentityConverter.getInstance(); it maps guids to URNs (toUrn) and URNs back
     * to guids (toGuid) throughout this class.
     */
    IdentityConverter converter = IdentityConverter.getInstance();
    /**
     * Set once by the constructor; it both locates the server URL and tags every URN built from a
     * returned guid.
     */
    private String    repositoryId;

    public ErsGenericOperations(String repositoryId) {

        // The server URL is derived from the repository id, and ErsComms is built once here and
        // reused by every call, with empty strings as its other two arguments.
        String url = UrnUtils.getUrlFromRepository(repositoryId);
        ersComms = new ErsComms(url, "", "");

        this.repositoryId = repositoryId;
    }

    /**
     * Although declared below the constructor, this final field is still assigned exactly once
     * there, as Java requires.
     */
    private final ErsComms    ersComms;

    /**
     * Item type names the scripts report in the third field of a node entry; getKindType compares
     * them exactly and case-sensitively.
     */
    public static final String DXL_MODULE_TYPE  = "Formal";
    public static final String DXL_FOLDER_TYPE  = "Folder";
    public static final String DXL_PROJECT_TYPE = "Project";

    /**
     * {@inheritDoc}
     */
    public Urn createFolderOrProject(String name, boolean isProject, Guid parentGuid) {
        // TODO Validate that name is a valid object identifier.

        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");

        // The boolean isProject is concatenated as the bare literal true or false, and the name
        // goes through escapeDxlString before being quoted.
        command.appendLine("string parent = \"" + parentGuid.getObjectId() + "\"");
        command.appendLine("string result = createFolderOrProject(\"" + escapeDxlString(name) + "\"," + isProject + ","
                + "parent)");

        command.appendReturnLine("result");

        // The reply is taken as the new container's guid string, wrapped as an ErsGuid and
        // converted to a URN for this repository.
        String result = ersComms.runDXL(command);

        Guid madeGuid = new ErsGuid(result);
        return converter.toUrn(madeGuid, repositoryId);
    }

    /**
     * {@inheritDoc}
     */
    public void removeContainer(Guid containerGuid) {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");
        // The reply of runDXL is not read, so nothing the script returns reaches the caller.
        command.appendLine("string result = removeContainer(\"" + containerGuid.getObjectId() + "\")");
        command.appendReturnLine("result");
        ersComms.runDXL(command);
    }

    /**
     * {@inheritDoc}
     */
    public void updateContainerName(Guid containerGuid, String newName, Date newDate) {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");

        // The new name has its backslashes and double quotes escaped before it is placed in
        // quotes.
        command.appendLine("string result = updateContainerName(\"" + containerGuid.getObjectId() + "\","
                + "\"" + escapeDxlString(newName) + "\"" + ")");
        command.appendReturnLine("result");
        ersComms.runDXL(command);
    }

    /**
     * {@inheritDoc}
     */

    public List<ScriptTreeNode> getChildrenBasicDetails(Guid rootGuid) {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");

        // The root is written in its toString form, and the reply is a comma-separated list of
        // entries of the form guid;value;type.
        command.appendLine("string result = getChildrenOfContainer(\"" + rootGuid.toString() + "\")");
        command.appendReturnLine("result");
        String result = ersComms.runDXL(command);

        // Split into individual mods and fold.

        StringTokenizer tokenizer = new StringTokenizer(result, ",");
        List<ScriptTreeNode> scriptTree = new ArrayList<ScriptTreeNode>();

        while (tokenizer.hasMoreTokens()) {
            String entry = tokenizer.nextToken();

            // Each entry must carry all three fields, because getTreeNodeDetails reads three
            // tokens once the first one exists.
            ScriptTreeNode childNode = getTreeNodeDetails(entry);

            scriptTree.add(childNode);

        }

        return scriptTree;
    }

    public ScriptTreeNode getBasicDetails(Guid rootGuid) {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");

        // The node details are written into a script-side buffer, copied to a string, and the
        // buffer is deleted before the return, so the reply is a single guid;value;type entry.
        command.appendLine("Buffer buffer = create()");
        command.appendLine("Item item = getItemFromGuid(\"" + rootGuid.toString() + "\")");
        command.appendLine("getNodeBasicDetails(buffer, item)");
        command.appendLine("string result = stringOf(buffer)");
        command.appendLine("delete buffer");
        command.appendReturnLine("result");
        String result = ersComms.runDXL(command);

        // Should just be one details item.

        return getTreeNodeDetails(result);
    }

    /**
     * {@inheritDoc}
     */
    public String getRecentLinkText() {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");
        command.appendLine("string result = getRecentLinkText()");
        command.appendReturnLine("result");
        // The script's reply is returned unchanged as the link text.
        return ersComms.runDXL(command);
    }

    /**
     * One factory per instance; getCommandFactory hands out this same object on every call.
     */
    private final RestCommandFactory commandFactory = new RestCommandFactory();

    /**
     * {@inheritDoc}
     */
    public RestCommandFactory getCommandFactory() {
        return commandFactory;
    }

    /**
     * Runs the commands as one script. A document import (context DOCUMENT_BASIC) names the document "doc", made by
     * createDocument or the one the context names, and its import "integration"; its attributes are defined with
     * defineAttribute(doc, name, fundamental type, scope, enumeration values one a line), each object written with
     * amendObject(doc, integration, id, isRequirement, isHeading, DRML text), its values set with
     * setAttributeValue(item, name, value) (an enumeration's literal by its display name), the pictures it awaits
     * added with addPicture(object, integration, picture id), and the summary's links with addExternalLink(doc, href,
     * title), the link back to where the document was written taking the recent link text; the script answers the
     * document's guid. getAttachmentMap(doc, integration) answers the awaited pictures as "id;guid" joined by ",", and
     * setPicture(object, integration, base64) writes one.
     */
    public void executeCommands(CommandContextMap<CommandKey, CommandContext> context, Iterator<ActionCommand> commands) {
        // The document context decides the script's shape: with it, integration (and doc, when a
        // URN is known) are declared up front and doc's guid is returned; without it, result is
        // returned.
        BasicCommandContext document = (BasicCommandContext) context.get(CommandKey.DOCUMENT_BASIC);
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");
        Map<String, Attribute> attributes = new HashMap<String, Attribute>();
        // result starts empty so that the return line still has a value when no attachment command
        // assigns it.
        command.appendLine("string result = \"\"");
        if (null != document) {
            command.appendLine("string integration = " + literal(document.getSessionId()));
            if (null != document.getDocumentUrn()) {
                // When the context holds no document URN, doc has to come from a CreateDocument
                // command in the stream, which declares it.
                command.appendLine("string doc = " + literal(converter.toGuid(document.getDocumentUrn()).getObjectId()));
            }
        }
        while (commands.hasNext()) {
            // attributes collects Attribute commands across the whole stream, so a definition must
            // come before any values keyed by its id for that id to resolve to the attribute's
            // name.
            write(command, commands.next(), context, attributes);
        }
        command.appendReturnLine(null != document ? "doc" : "result");
        String result = ersComms.runDXL(command);

        if (null != document) {
            // The reply is read as the document's guid; the URL is the repository URL, a question
            // mark, the guid query field name, an equals sign and that guid.
            document.setDocumentUrn(converter.toUrn(new ErsGuid(result), repositoryId));
            document.setDoorsUrl(UrnUtils.getUrlFromRepository(repositoryId) + "?" + Guid.GUID_QUERY_PARAMETER_FIELD_NAME
                    + "=" + result);
        }
        AttachmentMapContext mapping = (AttachmentMapContext) context.get(CommandKey.ATTACH_MAPPING);
        if (null != mapping) {
            Map<String, String> attachmentMap = new LinkedHashMap<String, String>();
            // The reply is parsed as comma-separated id;guid pairs, e.g. "p1;G1,p2;G2" maps p1 and
            // p2 to the URN strings of G1 and G2; the LinkedHashMap keeps reply order, and a
            // repeated id keeps its first position but takes the later guid.
            StringTokenizer entries = new StringTokenizer(result, ",");
            while (entries.hasMoreTokens()) {
                String[] entry = entries.nextToken().split(";");
                attachmentMap.put(entry[0], converter.toUrn(new ErsGuid(entry[1]), repositoryId).toUrnString());
            }
            mapping.setAttachmentMap(attachmentMap);
        }
    }

    private void write(DxlCommand command, ActionCommand action, CommandContextMap<CommandKey, CommandContext> context,
            Map<String, Attribute> attributes) {
        // Looked up for every command, though only the DocumentSummary branch reads it.
        BasicCommandContext document = (BasicCommandContext) context.get(CommandKey.DOCUMENT_BASIC);
        if (action instanceof GroupEdit) {
            // Members are written in order through this same method, so groups may nest to any
            // depth.
            for (ActionCommand member : ((GroupEdit) action).getCommands()) {
                write(command, member, context, attributes);
            }
        } else if (action instanceof CreateDocument) {
            CreateDocument create = (CreateDocument) action;
            // Declares parent and doc; the description is passed as DRML, or as an empty literal
            // when it is null.
            command.appendLine("string parent = " + literal(converter.toGuid(create.getParentUrn()).getObjectId()));
            command.appendLine("string doc = createDocument(" + literal(create.getName()) + ", "
                    + literal(drml(create.getDescription())) + ", parent)");
        } else if (action instanceof Attribute) {
            Attribute attribute = (Attribute) action;
            // Registered by id before its definition line, so later writeValues calls can map the
            // id to the attribute's name and key values.
            attributes.put(attribute.getId(), attribute);
            command.appendLine("defineAttribute(doc, " + literal(attribute.getName()) + ", "
                    + literal(fundamentalType(attribute.getType())) + ", " + literal(attribute.getScope().name()) + ", "
                    + literal(String.join("\n", attribute.getKeyValues().values())) + ")");
        } else if (action instanceof AmendObject) {
            AmendObject amend = (AmendObject) action;
            Element element = amend.getContent().getDocumentElement();
            // Each run of whitespace collapses to one space and the ends are trimmed, e.g. "
            // Shall\n  start " becomes "Shall start".
            String text = element.getTextContent().replaceAll("\\s+", " ").trim();
            // The braces give each object's declaration of object its own block, so the same name
            // can be declared again for every amended object in one script.
            command.appendLine("{");
            command.appendLine("string object = amendObject(doc, integration, " + literal(amend.getId()) + ", "
                    + amend.isRequirement() + ", " + element.getLocalName().matches("h[1-6]") + ", "
                    + literal(drml(text)) + ")");
            writeValues(command, "object", amend.getAttributeValues(), attributes);
            String[] pictures = (String[]) amend.getSpecialTags().get(AmendObject.SpecialTag.ATTACHMENT);
            // The null check in the loop condition means an object without ATTACHMENT tags adds no
            // pictures.
            for (int i = 0; null != pictures && i < pictures.length; i++) {
                command.appendLine("addPicture(object, integration, " + literal(pictures[i]) + ")");
            }
            command.appendLine("}");
        } else if (action instanceof DocumentSummary) {
            DocumentSummary summary = (DocumentSummary) action;
            writeValues(command, "doc", summary.getAttributeValues(), attributes);
            for (Map.Entry<String, String> link : summary.getBaseHyperLinks().entrySet()) {
                command.appendLine("addExternalLink(doc, " + literal(link.getKey()) + ", " + literal(link.getValue()) + ")");
            }
            // The link back to the source is added only when the context holds a document URL, and
            // it is titled with the context's recent link string.
            if (null != document.getDocumentUrl()) {
                command.appendLine("addExternalLink(doc, " + literal(document.getDocumentUrl()) + ", "
                        + literal(document.getRecentLinkString()) + ")");
            }
            command.appendLine("setModifiedBy(doc, " + literal(summary.getCurrentUser()) + ")");
        } else if (action instanceof AttachmentMapping) {
            AttachmentMapContext mapping = (AttachmentMapContext) context.get(CommandKey.ATTACH_MAPPING);
            // This assignment replaces result, so when several mapping or picture commands run,
            // the reply carries only the last one's value.
            command.appendLine("result = getAttachmentMap(" + literal(converter.toGuid(mapping.getDocumentUrn()).getObjectId())
                    + ", " + literal(mapping.getSessionId()) + ")");
        } else if (action instanceof AttachmentWrite) {
            AttachmentWrite write = (AttachmentWrite) action;
            AttachmentWriteContext attachment = (AttachmentWriteContext) context.get(CommandKey.ATTACH_WRITE);
            String base64;
            try {
                // The stream is read in full, decoded as US-ASCII and stripped of all whitespace,
                // so line-wrapped base64 arrives as one unbroken literal.
                base64 = new String(write.getBase64Stream().readAllBytes(), StandardCharsets.US_ASCII).replaceAll("\\s", "");
            } catch (IOException e) {
                // A read failure is rethrown as an InternalException with reason
                // UNEXPECTED_EXCEPTION, keeping the IOException as its cause.
                throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
            }
            command.appendLine("result = setPicture(" + literal(converter.toGuid(write.getAttachmentUrn()).getObjectId())
                    + ", " + literal(attachment.getSessionId()) + ", " + literal(base64) + ")");
        } else {
            // Any other command type aborts building before the script is sent, with the command's
            // string form as the detail.
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, String.valueOf(action));
        }
    }

    /**
     * Values keyed by attribute id are set by the attribute's name, as rich text, an enumeration literal by its display
     * name; a key the type system does not define is passed as it is.
     */
    private void writeValues(DxlCommand command, String item, Map<String, String> values, Map<String, Attribute> attributes) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Example: if attributes maps id a1 to an attribute named Priority with key values
            // {k1=High}, the value a1=k1 becomes setAttributeValue(object, "Priority", DRML of
            // "High"); a value that is not among the key values is sent as it is.
            Attribute attribute = attributes.get(value.getKey());
            String name = null == attribute ? value.getKey() : attribute.getName();
            String shown = null == attribute || !attribute.getKeyValues().containsKey(value.getValue()) ? value.getValue()
                    : attribute.getKeyValues().get(value.getValue());
            command.appendLine("setAttributeValue(" + item + ", " + literal(name) + ", " + literal(drml(shown)) + ")");
        }
    }

    /**
     * The repository's fundamental type for a type of the imported document.
     */
    private static String fundamentalType(Attribute.Type type) {
        // REAL maps to DECIMAL, and every type not listed here falls back to STRING.
        switch (type) {
        case NUMBER:
            return "NUMBER";
        case REAL:
            return "DECIMAL";
        case DATE:
            return "DATE";
        case ENUMERATION:
            return "ENUMERATION";
        default:
            return "STRING";
        }
    }

    /**
     * The repository's rich text (DRML) of plain text, null for null.
     */
    private static String drml(String text) {
        return null == text ? null : DrmlTransformations.transformPlainTextToDrmlValue(text).toString();
    }

    /**
     * A DXL string literal of the value (null gives ""), its line breaks escaped so that the script keeps one
     * statement a line.
     */
    private static String literal(String value) {
        if (value == null) {
            return "\"\"";
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again;
        // e.g. a"b, a line break, c becomes "a\"b\nc", with the break written as backslash and n,
        // and any carriage return dropped.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
    }

    private ScriptTreeNode getTreeNodeDetails(String stringForm) {
        // Split the entry into guid, primary attribute value and item type.
        StringTokenizer entryTokenizer = new StringTokenizer(stringForm, ";");

        // An empty entry has no tokens and gives null; otherwise the guid, primary value and type
        // are read in that order, and an entry with fewer fields makes nextToken throw
        // NoSuchElementException.
        if (entryTokenizer.hasMoreTokens()) {
            Guid guid = new ErsGuid(entryTokenizer.nextToken());
            ErsScriptTreeNodeImpl treeNode = new ErsScriptTreeNodeImpl(guid);
            treeNode.setPrimaryAttributeValue(entryTokenizer.nextToken());

            treeNode.setType(getKindType(entryTokenizer.nextToken()));
            return treeNode;
        } else
            return null;
    }

    private Kind.KindType getKindType(String dxlItemType) {
        if (dxlItemType.equals(DXL_MODULE_TYPE))
            return Kind.KindType.DOCUMENT;
        if (dxlItemType.equals(DXL_FOLDER_TYPE))
            return Kind.KindType.FOLDER;
        if (dxlItemType.equals(DXL_PROJECT_TYPE))
            return Kind.KindType.PROJECT;

        // Any other item type name gives UNKNOWN rather than failing.
        return Kind.KindType.UNKNOWN;
    }

    // Escapes a value for use inside a double-quoted DXL string literal.
    private static String escapeDxlString(String value) {
        // A null value stays null here, whereas literal turns null into an empty literal.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added before
        // quotes are not doubled again; only these two characters are changed, and line breaks are
        // left as they are.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
    }

}
