package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler.UndecoratedGuid;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition.BooleanProperty;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeComparator;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Retrieves information about individual nodes within the large project tree.
 */
@Immutable
@ThreadSafe
@Controller
public class NodeController extends BaseController
{
    /**
     * Used to create links that can be used to reference objects.
     */
    private final RmAddressing rmAddressing;

    /**
     * Indicates whether redirector urls should be generated.
     */
    private final boolean redirectorUrlEnabled;

    /**
     * Creates an instance using the specified arguments.
     *
     * @param messageSource a source for global string resources.
     * @param rmCore        The RM Services component that domain-independent features
     *                      are accessed through.
     * @param rmView        The RM Services component responsible for all behaviours
     *                      associated with views of documents.
     * @param rmSession     The RM Services component responsible for all user specific
     *                      behaviours.
     * @param rmAddressing  creates links to objects.
     */
    public NodeController(MessageSource messageSource, RmCore rmCore, RmView rmView,
                          RmSession rmSession, RmAddressing rmAddressing)
    {
        super(messageSource, rmCore, rmView, rmSession);
        this.rmAddressing = rmAddressing;

        // The setting is read once at construction, so changing DISPLAY_REDIRECTOR_URLS needs a
        // new controller instance to take effect.
        redirectorUrlEnabled =
                ConfigurationImpl.getInstance().getBooleanProperty(BooleanProperty.DISPLAY_REDIRECTOR_URLS);
    }

    /**
     * Called when attribute information for a Guid is required.
     *
     * @param objectGuid the Guid of the object whose attribute values are being requested.
     * @param viewGuid   the view to be referred to if the "Copy View URL" menu item is used.
     * @return a view that can render the attribute views as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getAttributes(UndecoratedGuid objectGuid, UndecoratedGuid viewGuid)
    {
        /* Retrieve all of the attribute values of the specified
           node. */
        AttributeValueList avl = null;
        try
        {
            avl = getRmCore().getAllAttributeValues(objectGuid.guid);
        }
        catch (UncheckedException ue)
        {
            /* If the node that we requested does no longer exist in the project,
               don't escalate the exception */
            if (ue.getGlobalisationKey().name().equals("OBJECT_DELETED") ||
                    ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND"))
            {
                // do nothing.
            }
            else
            {
                throw ue;
            }
        }

        BaselineMetadata baselineMetaData = null;

        // Retrieve baseline meta data. Only applicable for module object types
        if (avl!=null && avl.isBaselinedDocument())
        {
            baselineMetaData = getRmCore().getBaselineMetaDataFromLive(objectGuid.guid);
        }

        // Check if we have a container here
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(objectGuid.guid);
        boolean isContainer = guidHelper.isGuidAContainer(objectGuid.guid);

        PackageManager.UserPackage userPackage = getRmSession().getUserPackage();

        // Editing requires an editor package and existing attributes, and is refused on baselined
        // documents and on containers.
        boolean overallEditFlag = userPackage.allowsOperationsFor(PackageManager.UserPackage.EDITOR) &&
                avl != null && !avl.isBaselinedDocument() &&
                !isContainer;

        //
        // Generate the url to the requested object.
        //
        String nodeUrl = "";
        if (redirectorUrlEnabled)
        {
            // A null view Guid is passed through so the link refers to the object without a view.
            // When redirector URLs are off, NODE_URL stays an empty string.
            nodeUrl = rmAddressing.makeUri(objectGuid.guid, (null==viewGuid)?null:viewGuid.guid).toString();
        }

        ModelAndView modelAndView = new ModelAndView(WebConstants.AttributesViewDefinition.VIEW_NAME);
        modelAndView.addObject("OVERALL_EDIT_FLAG", overallEditFlag);
        modelAndView.addObject("ATTRIBUTE_VALUE_LIST", avl);
        modelAndView.addObject("DECORATED_NODE_GUID", objectGuid);
        modelAndView.addObject("NODE_URL", nodeUrl);
        modelAndView.addObject("BASELINE_METADATA", baselineMetaData);
        return modelAndView;
    }

    /**
     * Called when child information for a Guid is required.
     *
     * @param parentGuid the Guid of the parent object whose children are being requested.
     * @return a view that can render the list of children as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getChildren(Guid parentGuid)
    {
        // Locate all of the children of the specified parent.
        NodeResults<TreeNode> childrenTree = null;

        try
        {
            // A null first argument is passed as the tree view definition.
            childrenTree = getRmCore().getChildren(null, parentGuid);

            List<TreeNode> treeNodes = childrenTree.getNodes();

            TreeNodeComparator treeNodeComp =
                    new TreeNodeComparator(UserSession.getUserSessionContext().getLocale());

            // Sort the children according to their labels.
            Collections.sort(treeNodes, treeNodeComp);

            // An empty child list is ambiguous. Only in that case is the parent checked for soft
            // deletion, which costs an extra attribute fetch, so a truly empty container still
            // renders the tree view.
            if (0 == treeNodes.size())
            {
                boolean softDeleted = isSoftDeleted(parentGuid);
                if (softDeleted)
                {
                    ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
                    modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.CONTAINER_SOFT_DELETED);

                    return modelAndView;
                }
            }

            ModelAndView modelAndView = new ModelAndView(WebConstants.NodesTreeViewDefinition.VIEW_NAME);
            modelAndView.addObject("TREE_NODES", treeNodes);
            return modelAndView;
        }
        catch (UncheckedException ue)
        {
            // A missing container is reported as soft deleted. A missing non-container, or a null
            // parent, rethrows the original exception.
            if (ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND") && parentGuid != null)
            {
                GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(parentGuid);

                if (guidHelper.isGuidAContainer(parentGuid))
                {
                    ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
                    modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.CONTAINER_SOFT_DELETED);

                    return modelAndView;
                }
            }
            throw ue;
        }
    }

    /**
     * Determines whether an object has been soft deleted or not.
     *
     * @param guid the object of interest.
     * @return true if the object has been soft deleted, otherwise false.
     */
    private boolean isSoftDeleted(Guid guid)
    {
        // This fetches every attribute just to read the deleted flag, and any lookup failure
        // propagates to the caller.
        return getRmCore().getAllAttributeValues(guid).isDeleted();
    }
}
