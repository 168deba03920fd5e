/*
 * Routes repository operations, addressed by URN, to a generic-operations interface for the URN's
 * repository, converting URNs to GUIDs through the injected data model finder before each call.
 * Interfaces are built lazily, once per repository id, and cached in a concurrent map that all
 * callers share; both fields are assigned once, at construction. Tree nodes returned by the
 * scripting layer are copied into TreeNodeImpl value objects with their kinds mapped. Document
 * writes let a parser choose the repository and build through its interface. Attachment mapping
 * and writing each run a single command against a context map keyed by command key.
 */
package com.torlavex.festival.rest.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generic.ScriptTreeNode;
import com.torlavex.festival.generic.ServerGenericOperations;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestService;
import com.torlavex.festival.rest.abdera.composer.model.ComposerDocumentParser;
import com.torlavex.festival.rest.abdera.composer.model.DocumentParser;
import com.torlavex.festival.rest.command.context.AttachmentMapContext;
import com.torlavex.festival.rest.command.context.AttachmentWriteContext;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;
import com.torlavex.festival.rest.command.context.CommandContextMap.CommandKey;
import com.torlavex.festival.rest.result.DocumentMappingResult;
import com.torlavex.festival.rest.result.DocumentResult;
import com.torlavex.festival.rmservices.RmRest;
import com.torlavex.festival.rmservices.impl.KindTypeMapper;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeImpl;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * RestService abstracts the persistence layer
 */
@ThreadSafe
@Immutable
public class RestServiceImpl implements RestService, RmRest {

    /**
     * Cache of scripting interfaces keyed by repository id; getScriptingInterface adds entries and
     * nothing in this class removes them.
     */
    private final ConcurrentHashMap<String, ServerGenericOperations> scriptingInterfaces
            = new ConcurrentHashMap<String, ServerGenericOperations>();
    /**
     * Supplies the utilities that convert between URNs and GUIDs, and the root GUID of a
     * repository.
     */
    private final DataModelFinder dataModelFinder;

    /**
     * Constructor thats injected with the DataModelFinder reference
     * @param dataModelFinder finder used to resolve data model utilities
     */
    public RestServiceImpl(final DataModelFinder dataModelFinder)
    {
        this.dataModelFinder = dataModelFinder;
    }

    /** {@inheritDoc} */
    public Urn createFolderOrProject(final String folderName, final boolean isProject, final Urn parentUrn) {

        // The parent URN selects both the repository interface and, through getGuid, the GUID of
        // the parent container.
        return getScriptingInterface(parentUrn).createFolderOrProject(folderName, isProject, getGuid(parentUrn));
    }

    /**
     * Get the scripting interface for the repository identified by repositoryUrn
     * @param repositoryUrn urn within the repository
     * @return the scripting interface.
     */
    private ServerGenericOperations getScriptingInterface(final Urn repositoryUrn) {

        ServerGenericOperations saImplementation;
        String repositoryId = repositoryUrn.getRepositoryId();

        // Fast path: an interface already cached for this repository id is reused without calling
        // the factory.
        saImplementation = scriptingInterfaces.get(repositoryId);

        if (null == saImplementation) {
            // Two threads that miss the cache at the same moment may each reach this point and
            // build their own interface.
            ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryId);
            saImplementation = factory.makeGenericOperationsInterface(repositoryUrn.getRepositoryId());
            // putIfAbsent stores only the first interface for a key and returns the one already
            // stored when it loses, so every caller for a repository id ends up using the same
            // instance.
            Object outcome = scriptingInterfaces.putIfAbsent(repositoryId, saImplementation);
            if (outcome != null) {
                saImplementation = (ServerGenericOperations)outcome;
            }
        }

        return saImplementation;
    }

    /** {@inheritDoc} */
    public void removeContainer(final Urn containerUrn) {

        getScriptingInterface(containerUrn).removeContainer(getGuid(containerUrn));
    }

    /** {@inheritDoc} */
    public void updateContainer(final Urn containerUrn, final String name, final Date lastChangedOn) {

        getScriptingInterface(containerUrn).updateContainerName(getGuid(containerUrn), name, lastChangedOn);
    }

    /** {@inheritDoc} */
    public List<TreeNode> getChildrenBasicDetails(final Urn rootUrn) {

        List<ScriptTreeNode> nodeList = getScriptingInterface(rootUrn).getChildrenBasicDetails(getGuid(rootUrn));
        // An empty child list from the scripting layer yields an empty, non-null result list.
        List<TreeNode> rmNodeList = new ArrayList<TreeNode>();
        for(ScriptTreeNode child : nodeList)
        {
            // Each child becomes a TreeNodeImpl holding its GUID and a null second argument, with
            // its primary attribute value copied and its type translated by KindTypeMapper.
            TreeNodeImpl rmChild = new TreeNodeImpl(child.getGuid(), null);
            rmChild.setPrimaryAttributeValue(child.getPrimaryAttributeValue());
            rmChild.setType(KindTypeMapper.getVOKind(child.getType()));
            rmNodeList.add(rmChild);
        }
        return rmNodeList;
    }

    /** {@inheritDoc} */
    public TreeNode getBasicDetails(final Urn rootUrn) {

        // Uses the same node mapping as getChildrenBasicDetails, applied to a single node.
        ScriptTreeNode child = getScriptingInterface(rootUrn).getBasicDetails(getGuid(rootUrn));
        TreeNodeImpl rmChild = new TreeNodeImpl(child.getGuid(), null);
        rmChild.setPrimaryAttributeValue(child.getPrimaryAttributeValue());
        rmChild.setType(KindTypeMapper.getVOKind(child.getType()));
        return rmChild;
    }    

    /** {@inheritDoc} */
    public Guid getGuid(final Urn urn) {

        // The finder first picks the utilities that match this URN, and those utilities then
        // perform the conversion; getUrn does the reverse, starting from a GUID.
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(urn);

        return utilities.getGuid(urn);

    }

    /** {@inheritDoc} */
    public Urn getUrn(final Guid guid)
    {
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(guid);

        return utilities.getUrn(guid);
    }

    /** {@inheritDoc} */
    public Guid getRootGuid(final Urn repositoryUrn)
    {
        return dataModelFinder.getRootGuid(repositoryUrn);
    }



    /** {@inheritDoc} */
    public DocumentResult writeDocument(final InputStream documentStream, final Urn documentUrn, final String sessionId) {

        // The parser is created from the stream first because the repository URN it reports, and
        // not documentUrn itself, decides which interface builds the document.
        DocumentParser documentParser = new ComposerDocumentParser(documentStream, documentUrn, sessionId);
        Urn urn = documentParser.getRepositoryUrn();
        ServerGenericOperations genericOperations = getScriptingInterface(urn);

        return documentParser.build(genericOperations);
    }

    /** {@inheritDoc} */
    public DocumentMappingResult getDocumentMapping(final Urn documentUrn, final String sessionId) {

        ServerGenericOperations genericOperations = getScriptingInterface(documentUrn);
        List<ActionCommand> commands = new ArrayList<ActionCommand> ();
        // The list holds a single attachment-mapping command, made by the interface's own command
        // factory.
        commands.add(genericOperations.getCommandFactory().makeAttachmentMappingCommand());

        CommandContextMap<CommandKey, CommandContext> context = new CommandContextMap<CommandKey, CommandContext>();
        AttachmentMapContext mapContext  = new AttachmentMapContext(documentUrn, sessionId);
        // The mapping context is stored under the ATTACH_MAPPING key, and the whole map is passed
        // to executeCommands together with the command iterator.
        context.put(CommandKey.ATTACH_MAPPING, mapContext);

        genericOperations.executeCommands(context, commands.iterator());

        // The result is read back out of mapContext after execution, so it holds whatever
        // attachment map the context contains once the commands have run.
        return new DocumentMappingResult(mapContext.getAttachmentMap());
    }

    /** {@inheritDoc} */
    public void writeAttachment(final Urn documentUrn, final InputStream base64Stream, final String sessionId) {

        ServerGenericOperations genericOperations = getScriptingInterface(documentUrn);
        List<ActionCommand> commands = new ArrayList<ActionCommand> ();
        // Works like getDocumentMapping, but the write command receives the URN and the base64
        // stream directly, its context is stored under ATTACH_WRITE, and nothing is returned.
        commands.add(genericOperations.getCommandFactory().makeAttachmentWriteCommand(documentUrn, base64Stream));

        CommandContextMap<CommandKey, CommandContext> context = new CommandContextMap<CommandKey, CommandContext>();
        AttachmentWriteContext mapContext  = new AttachmentWriteContext(documentUrn, sessionId);
        context.put(CommandKey.ATTACH_WRITE, mapContext);

        genericOperations.executeCommands(context, commands.iterator());
    }

}
