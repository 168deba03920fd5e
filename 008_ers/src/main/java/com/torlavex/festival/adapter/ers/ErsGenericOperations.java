package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.adapter.ers.scripting.ErsScriptTreeNodeImpl;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generic.ScriptTreeNode;
import com.torlavex.festival.generic.ServerGenericOperations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Server-side operations on an ERS repository, each built as a DXL script that is sent through
 * ErsComms and whose returned string is parsed here.
 */
public class ErsGenericOperations implements ServerGenericOperations {

    IdentityConverter converter = IdentityConverter.getInstance();
    private String    repositoryId;

    public ErsGenericOperations(String repositoryId) {

        String url = UrnUtils.getUrlFromRepository(repositoryId);
        // The ErsComms connection is created once from the repository URL, with empty user and
        // password strings, and is shared by every operation on this instance.
        ersComms = new ErsComms(url, "", "");

        this.repositoryId = repositoryId;
    }

    private final ErsComms    ersComms;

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

        // The object id is placed in the script unescaped, while names go through escapeDxlString,
        // so ids must not hold quotes or backslashes.
        command.appendLine("string parent = \"" + parentGuid.getObjectId() + "\"");
        // The boolean is written straight into the script as the text true or false.
        command.appendLine("string result = createFolderOrProject(\"" + escapeDxlString(name) + "\"," + isProject + ","
                + "parent)");

        command.appendReturnLine("result");

        String result = ersComms.runDXL(command);

        // The script's returned string is taken to be the new item's guid and is turned into a URN
        // for this repository.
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
        command.appendLine("string result = removeContainer(\"" + containerGuid.getObjectId() + "\")");
        command.appendReturnLine("result");
        // The script's result is discarded; this call reports no failure unless runDXL itself
        // throws.
        ersComms.runDXL(command);
    }

    /**
     * {@inheritDoc}
     */
    public void updateContainerName(Guid containerGuid, String newName, Date newDate) {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");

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

        // This passes rootGuid.toString() to the script, unlike the other calls, which pass
        // getObjectId().
        command.appendLine("string result = getChildrenOfContainer(\"" + rootGuid.toString() + "\")");
        command.appendReturnLine("result");
        String result = ersComms.runDXL(command);

        // Split into individual mods and fold.

        StringTokenizer tokenizer = new StringTokenizer(result, ",");
        List<ScriptTreeNode> scriptTree = new ArrayList<ScriptTreeNode>();

        while (tokenizer.hasMoreTokens()) {
            String entry = tokenizer.nextToken();

            ScriptTreeNode childNode = getTreeNodeDetails(entry);

            scriptTree.add(childNode);

        }

        return scriptTree;
    }

    public ScriptTreeNode getBasicDetails(Guid rootGuid) {
        DxlCommand command = new DxlCommand();
        command.setRunInEval(true);
        command.include("scripting.dxl");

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
        return ersComms.runDXL(command);
    }

    /**
     * Parses one "guid;value;type" entry, for example "AB12;Spec;Formal" gives a DOCUMENT node.
     * Returns null for an empty string. An entry with fewer than three fields throws
     * NoSuchElementException, and an empty field is skipped by StringTokenizer, which shifts the
     * fields that follow.
     */
    private ScriptTreeNode getTreeNodeDetails(String stringForm) {
        // Split the entry into guid, primary attribute value and item type.
        StringTokenizer entryTokenizer = new StringTokenizer(stringForm, ";");

        if (entryTokenizer.hasMoreTokens()) {
            Guid guid = new ErsGuid(entryTokenizer.nextToken());
            ErsScriptTreeNodeImpl treeNode = new ErsScriptTreeNodeImpl(guid);
            treeNode.setPrimaryAttributeValue(entryTokenizer.nextToken());

            treeNode.setType(getKindType(entryTokenizer.nextToken()));
            return treeNode;
        } else
            return null;
    }

    /**
     * Matching is exact and case-sensitive. Any other type string maps to UNKNOWN.
     */
    private Kind.KindType getKindType(String dxlItemType) {
        if (dxlItemType.equals(DXL_MODULE_TYPE))
            return Kind.KindType.DOCUMENT;
        if (dxlItemType.equals(DXL_FOLDER_TYPE))
            return Kind.KindType.FOLDER;
        if (dxlItemType.equals(DXL_PROJECT_TYPE))
            return Kind.KindType.PROJECT;

        return Kind.KindType.UNKNOWN;
    }

    // Escapes a value for use inside a double-quoted DXL string literal.
    private static String escapeDxlString(String value) {
        // Null is passed through, so the script then holds the text null inside quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so that the backslashes added for quotes are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
    }

}
