package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler.UndecoratedGuid;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition.BooleanProperty;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition.Column;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewResults;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Supplies information about document nodes within the large hierarchy of objects stored within a
 * single project.
 */
@Immutable
@ThreadSafe
@Controller
public class DocumentNodeController extends BaseController
{
    /**
     * Headings are counted only for levels 1 to 4, so the outline string always holds exactly four
     * comma-separated counts. The same limit is passed to getRowHeading, so the two requests agree
     * on which levels count as headings.
     */
    private static final int MAX_REPORTED_LEVEL = 4;

    /**
     * Used to create links that can be used to reference objects.
     */
    private final RmAddressing rmAddressing;

    /**
     * Creates an instance using the specified arguments.
     *
     * @param messageSource a source for global string resources.
     * @param rmCore        the RM Services component that domain-independent features
     *                      are accessed through.
     * @param rmView        The RM Services component responsible for all behaviours
     *                      associated with views of documents.
     * @param rmAddressing  creates links to objects.
     * @param rmSession     the source of session information.
     */
    public DocumentNodeController(MessageSource messageSource, RmCore rmCore, RmView rmView,
                                  RmAddressing rmAddressing, RmSession rmSession)
    {
        super(messageSource, rmCore, rmView, rmSession);

        this.rmAddressing = rmAddressing;
    }

    /**
     * Called to populate the page with content.
     *
     * @param beforeOnly         if this parameter is specified and is true, only the CUP part of a baselined document
     *                           should be included in the discussion views.
     * @param documentGuid       the Guid of the document being viewed.
     * @param targetGuid         the Guid of an object we wish to centre the contents
     *                           of the view upon.
     * @param fetchCount         the size of the page.
     * @param reloadViewStructure indicates whether the client should reload views.
     * @param startIndex         the index of the first row of content to display on
     *                           the page.
     * @param viewGuid           the view to display on the page.
     * @param firstPageFallback  if set and the target object has been soft deleted, the first page of the view
     *                           is returned instead of an error.
     * @param request            The original HTTP request
     * @return a view that will generate the resulting page.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getPage(Boolean beforeOnly, UndecoratedGuid documentGuid,
                                UndecoratedGuid targetGuid, Integer fetchCount, Boolean reloadViewStructure,
                                Integer startIndex, UndecoratedGuid viewGuid, Boolean firstPageFallback, HttpServletRequest request)
    {
        DocumentTreeNode docNode = null;
        // Omitted, the first row and the row count are 0, as the legacy front controller takes them.
        startIndex = (null == startIndex) ? 0 : startIndex;
        fetchCount = (null == fetchCount) ? 0 : fetchCount;
        try
        {	
            // First, locate the requested document within the project.
            NodeResults<TreeNode> docTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(), documentGuid.guid);
            // The tree root for a document Guid is taken to be a single DocumentTreeNode in slot
            // 0. An empty result throws IndexOutOfBoundsException, which is not caught by the
            // UncheckedException handler.
            docNode = (DocumentTreeNode) docTree.getNodes().get(0);
            BaselineIndexType baselineIndex = docNode.getBaselineIndex();

            /* If no view GUID is specified by the client, use the default view for the document, which is associated
               with the document by the user. Otherwise if the viewGuid is specified, use it. */
            Guid actualViewGuid = determineViewGuid(documentGuid, viewGuid);

            // Find the primary index of the current view's contents.
            int primaryIndex = getPrimaryIndex(documentGuid.guid, actualViewGuid);


            // Generate an applied view
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid.guid, actualViewGuid);

            // BaselineIndex to prune discussions to.
            // This might change if document=>>live conversion occurs
            BaselineIndexType baselineIndexToPruneDiscussionsTo = baselineIndex;

            // Prepare the view results.
            ViewResults viewResults = null;

            // Indicates if we need to fetch the first page of the view
            Boolean fetchFallback = false;

            // A null firstPageFallback means false, so the soft-deleted check below never unboxes
            // null.
            if (null != firstPageFallback)
                fetchFallback = firstPageFallback;

            // beforeOnly is specified and is false and the Document node is a CUP
            if (null != beforeOnly && !beforeOnly &&
                    GuidFactory.getGuidTypeHelper(documentGuid.guid).isGuidABaseline(documentGuid.guid))
            {
                // Convert CUP to Live
                Guid currentDocumentGuid = rmAddressing.getLiveFromBaseline(documentGuid.guid);

                // First, locate the current baseline index itself.
                NodeResults<TreeNode> currentDocTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(), currentDocumentGuid);
                // The live document is resolved the same way as the requested one, so the same
                // slot-0 assumption applies.
                DocumentTreeNode currentDocNode = (DocumentTreeNode) currentDocTree.getNodes().get(0);
                baselineIndexToPruneDiscussionsTo = currentDocNode.getBaselineIndex();
            }
            // No target is required.
            if (null == targetGuid)
            {
                // Using the applied document view, generate an abstract
                // representation of the requested view's content,
                // getting 'fetchCount' content starting at 'startIndex'.
                viewResults =
                        getRmView().getViewContent(appliedViewId, startIndex, fetchCount, baselineIndexToPruneDiscussionsTo);
            }
            // The target is soft deleted and the first page is requested
            else if (fetchFallback && getRmCore().isSoftDeleted(targetGuid.guid))
            {
                // A soft-deleted target with fallback enabled ignores both the target and
                // startIndex, and the view is read from row 0.
                viewResults =
                        getRmView().getViewContent(appliedViewId, 0, fetchCount, baselineIndexToPruneDiscussionsTo);
            }
            else
            {
                // get the content of the view around the target object
                viewResults =
                        getRmView().getViewContent(appliedViewId, targetGuid.guid, startIndex, fetchCount, baselineIndexToPruneDiscussionsTo);
            }

            // Preprocess the document name.
            String documentName;
            if (docNode.isBaselined())
            {
                // A baselined document is shown as "Name [BaselineName]", for example "Spec
                // [1.2]".
                documentName = String.format("%1$s [%2$s]", docNode.getPrimaryAttributeValue(),
                        docNode.getBaselineName());
            }
            else
            {
                documentName = docNode.getPrimaryAttributeValue();
            }

            // Obtain the URN of the document using its Guid.
            Urn urn = getRmCore().getUrn(documentGuid.guid);

            // If the requested target is no longer available, give an error message, unless
            // otherwise requested by the "firstPageFallback" argument
            if (null != targetGuid && getRmCore().isSoftDeleted(targetGuid.guid) && false == fetchFallback)
            {
                ModelAndView modelAndView = new ModelAndView(WebConstants.PageErrorViewDefinition.VIEW_NAME);
                modelAndView.addObject("GLOBALISATION_KEY", WebConstants.DwaErrorMessage.TARGET_OBJECT_SOFT_DELETED);
                return modelAndView;
            }
            ModelAndView modelAndView = new ModelAndView(WebConstants.PageViewDefinition.VIEW_NAME);
            // This is the document's own baseline index, not the possibly substituted index used
            // for pruning.
            modelAndView.addObject("BASELINE_INDEX", baselineIndex);
            modelAndView.addObject("DOCUMENT_GUID", documentGuid.guid);
            modelAndView.addObject("DOCUMENT_NODE", docNode);
            modelAndView.addObject("PRIMARY_INDEX", primaryIndex);
            // With reloadViewStructure true the page carries the view list, with the standard view first.
            modelAndView.addObject("RELOAD_VIEWS", Boolean.TRUE.equals(reloadViewStructure));
            if (Boolean.TRUE.equals(reloadViewStructure))
            {
                modelAndView.addObject("VIEW_DEFINITIONS", getRmView().getViewDefinitions(documentGuid.guid));
                modelAndView.addObject("STANDARD_VIEW", getRmView().getViewDefinition(documentGuid.guid, null));
            }
            modelAndView.addObject("VIEW_RESULTS", viewResults);
            modelAndView.addObject("USER_PACKAGE", getRmSession().getUserPackage());
            modelAndView.addObject("DOCUMENT_NAME", documentName);
            modelAndView.addObject("DOCUMENT_URN", urn);

            return modelAndView;
        }
        catch (UncheckedException exception)
        {
            // TARGET_GUID is added only when a target was supplied, so the error page must accept
            // it being absent.
            ModelAndView modelAndView = new ModelAndView(WebConstants.PageErrorViewDefinition.VIEW_NAME);
            if (null != targetGuid)
                modelAndView.addObject("TARGET_GUID", targetGuid.guid);
            modelAndView.addObject("UNCHECKED_EXCEPTION", exception);

            return modelAndView;
        }
    }

    /**
     * Called when the hierarchy information is required.  The view headings within a specific document are returned
     * as a list.  A comma delimited outlining string shows the number of headings at each level.
     *
     * @param moduleGuid the SL Guid of the document for which the headings are to be extracted.
     * @return a ModelAndView which can render the heading information as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getHierarchy(UndecoratedGuid moduleGuid, UndecoratedGuid viewGuid)
    {
        ModelAndView modelAndView = new ModelAndView(WebConstants.GetHierarchyViewDefinition.VIEW_NAME);

        // If an UncheckedException is thrown, the model named by GetHierarchyViewDefinition is
        // still returned, but without headings or an outline. The page must therefore render when
        // those objects are missing.
        try
        {
			// If no view GUID is specified by the client, use the default view for the document, which is associated
			// with the document by the user. Otherwise if the viewGuid is specified, use it.
			Guid actualViewGuid = determineViewGuid(moduleGuid, viewGuid);

			List<HeadingDefinition> viewResults = getRmView().getViewHeadings(moduleGuid.guid, actualViewGuid);

			int[] outlineCount = new int[MAX_REPORTED_LEVEL];
			for (HeadingDefinition headingDefinition : viewResults)
			{
				// Levels are 1-based while the array is 0-based. A heading at level 1 lands in
				// slot 0, and a level-5 heading gives 4, which fails the range check and is left
				// out.
				int level = headingDefinition.getLevel() - 1;

				if (0 <= level && level < MAX_REPORTED_LEVEL)
					outlineCount[level]++;
			}

			// The initial capacity is only a sizing hint; the builder grows if the counts need
			// more room.
			StringBuilder outline = new StringBuilder(40);
			for (int i = 0; i < outlineCount.length; i++)
				outline.append(outlineCount[i]).append(',');

			// This drops the trailing comma. It is safe only because MAX_REPORTED_LEVEL is above
			// zero, so at least one count was appended. For example, headings at levels 1, 2, 2
			// and 6 give "1,2,0,0".
			outline.setLength(outline.length() - 1);

            modelAndView.addObject("VIEW_HEADINGS", viewResults);
            modelAndView.addObject("VIEW_OUTLINE", outline.toString());
            modelAndView.addObject("MAX_REPORTED_LEVEL", MAX_REPORTED_LEVEL);
		}
		catch (UncheckedException ue)
		{
			// do nothing
		}

        return modelAndView;
    }

    /**
     * Finds the index of the primary column of the current view.
     *
     * @param documentGuid the Guid of the current document.
     * @param viewGuid     the view whose primary column is sought.
     * @return the index of the main column.
     */
    private int getPrimaryIndex(Guid documentGuid, Guid viewGuid)
    {
        // This assumes the definition returned for a document view is a DocumentViewDefinition;
        // any other type throws ClassCastException.
        DocumentViewDefinition viewDefinition = (DocumentViewDefinition) getRmView().getViewDefinition(documentGuid,
                viewGuid);

        List<Column> columns = viewDefinition.getColumns();

        // The first column flagged as main wins. If none is flagged, the method logs a warning and
        // falls back to column 0, so an empty column list also yields 0.
        for (int i = 0; i < columns.size(); ++i)
        {
            Column column = columns.get(i);

            if (column.isMainColumn())
                return i;
        }

        LogSystem.warn(this.getClass(), "Warning: unable to locate primary column");

        return 0;
    }

    /**
     * Retrieves all of the endpoints of links originating from a specific object.
     *
     * @param objectGuid the Guid of the object whose endpoints are sought.
     * @return a view that can render a list of links as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getLinkEndpoints(UndecoratedGuid objectGuid)
    {
        // The first list holds internal link endpoints and the second holds external ones, and the
        // keys below must keep that order.
        Pair<List<InternalLinkContent>, List<ExternalLinkContent>> links =
                getRmCore().getLinkEndpoints(objectGuid.guid);

        ModelAndView modelAndView = new ModelAndView(WebConstants.LinkEndpointsViewDefinition.VIEW_NAME);
        modelAndView.addObject("INTERNAL_LINKS", links.getFirst());
        modelAndView.addObject("LOCALE", UserSession.getUserSessionContext().getLocale());
        modelAndView.addObject("EXTERNAL_LINKS", links.getSecond());
        return modelAndView;
    }

    /**
     * Searches downward from the startGuid to the endGuid.
     *
     * @param startGuid         the start of the document range.
     * @param endGuid           the end of the document range.
     * @param documentGuid      the document in which the search is to occur.
     * @param viewGuid          the view in which the search is to occur.
     * @param searchTerm        the string to search for.
     * @param isRegExp          indicates whether the search term is a regular
     *                          expression.
     * @param matchCase         indicates whether the search is case-sensitive.
     * @param isNewSearch       indicates whether this is a new search.
     * @return a view that can render the search results as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView findNext(Guid startGuid, Guid endGuid, Guid documentGuid,
                                 Guid viewGuid, String searchTerm, Boolean isRegExp,
                                 Boolean matchCase, Boolean isNewSearch)
    {
        FindResult result =
                getRmView().findNext(documentGuid, viewGuid, searchTerm, startGuid, endGuid,
                        Boolean.TRUE.equals(isRegExp), Boolean.TRUE.equals(matchCase), Boolean.TRUE.equals(isNewSearch));
        return prepareFindResult(result);
    }

    /**
     * Searches upwards from startGuid to endGuid.
     *
     * @param startGuid         the start of the document range.
     * @param endGuid           the end of the document range.
     * @param documentGuid      the document in which the search is to occur.
     * @param viewGuid          the view in which the search is to occur.
     * @param searchTerm        the string to search for.
     * @param isRegExp          indicates whether the search term is a regular
     *                          expression.
     * @param matchCase         indicates whether the search is case-sensitive.
     * @param isNewSearch       indicates whether this is a new search.
     * @return a view that can render the search results as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView findPrevious(Guid startGuid, Guid endGuid, Guid documentGuid,
                                     Guid viewGuid, String searchTerm, Boolean isRegExp,
                                     Boolean matchCase, Boolean isNewSearch)
    {
        FindResult result =
                getRmView().findPrevious(documentGuid, viewGuid, searchTerm, startGuid, endGuid,
                        Boolean.TRUE.equals(isRegExp), Boolean.TRUE.equals(matchCase), Boolean.TRUE.equals(isNewSearch));
        return prepareFindResult(result);
    }

    /**
     * Retrieves the list of views available for a specific document.
     *
     * @param moduleGuid the document for which view information is to be gathered.
     * @return a view that can render the list of views as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getViewList(UndecoratedGuid moduleGuid)
    {
    	ViewDefinitionResults<DocumentViewDefinition> viewDefs = getRmView().getViewDefinitions(moduleGuid.guid);
    	List<DocumentViewDefinition> viewDefinitionsList = viewDefs.getDefinitions(); 

        ModelAndView retVal = new ModelAndView(WebConstants.ViewListViewDefinition.VIEW_NAME);
        retVal.addObject("VIEW_DEF_LIST", viewDefinitionsList);

        return retVal;
    }

    /**
     * Retrieves the header information of a view of a specific document.
     *
     * @param moduleGuid the document for which view information is to be gathered.
     * @param viewGuid   the view of interest.
     * @return a view that can render the view header as an HTML fragment.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getViewHeader(UndecoratedGuid moduleGuid, UndecoratedGuid viewGuid)
    {
        ModelAndView returnVal = new ModelAndView(WebConstants.ViewHeaderViewDefinition.VIEW_NAME);

        try
        {
			// If no view GUID is specified by the client, use the default view for the document, which is associated
			// with the document by the user. Otherwise if the viewGuid is specified, use it.
			Guid actualViewGuid = determineViewGuid(moduleGuid, viewGuid);

			// Document name and view definition are built as in getPage, so baselined documents
			// show the baseline name in brackets here too.
			DocumentViewDefinition viewDef = (DocumentViewDefinition) getRmView().getViewDefinition(moduleGuid.guid, actualViewGuid);

			// Using the Guid, get the document.
			NodeResults<TreeNode> docTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(), moduleGuid.guid);
			DocumentTreeNode docNode = (DocumentTreeNode) docTree.getNodes().get(0);

			// For a baselined document, the baseline name is included in the module name.
			String documentName;
			if (docNode.isBaselined())
			{
				documentName = String.format("%1$s [%2$s]", docNode.getPrimaryAttributeValue(), docNode.getBaselineName());
			}
			else
				documentName = docNode.getPrimaryAttributeValue();


			returnVal.addObject("VIEW_DEF", viewDef);
			returnVal.addObject("MODULE_NAME", documentName);
			// The flag is computed per request from the current configuration, so changed
			// suppression settings take effect without a restart.
			returnVal.addObject("UNSUPPORTED_VIEW_OPTIONS", new Boolean(hasUnsupportedViewOptions(viewDef)));
		}
		catch (UncheckedException ue)
		{
			// Errors here use the generic error view with REASON and discard the header model
			// built so far.
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
			modelAndView.addObject("REASON", ue);

			return modelAndView;
		}

        return returnVal;
    }

    /**
     * Looks up the heading of a specified row, considering headings down to the maximum reported level.
     *
     * @param moduleGuid  the document of interest.
     * @param viewGuid    the view of interest.
     * @param rowGuid     the row of interest.
     * @return a ModelAndView that can render the Guid of the heading.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getRowHeadingGuid(UndecoratedGuid moduleGuid, UndecoratedGuid viewGuid, UndecoratedGuid rowGuid)
    {
        // Determine the view to use
		Guid actualViewGuid = determineViewGuid(moduleGuid, viewGuid);

        Guid heading = getRmView().getRowHeading(moduleGuid.guid, actualViewGuid, rowGuid.guid, MAX_REPORTED_LEVEL);

        ModelAndView returnVal = new ModelAndView(WebConstants.GetRowHeadingGuidViewDefinition.VIEW_NAME);
        returnVal.addObject("HEADING_GUID", heading);

        return returnVal;
    }

    /**
     * A null find result, meaning no match, renders the empty view instead of a find-result
     * fragment.
     */
    private ModelAndView prepareFindResult(FindResult findResult)
    {
        if (findResult != null)
        {
            ModelAndView modelAndView = new ModelAndView(WebConstants.FindResultViewDefinition.VIEW_NAME);
            modelAndView.addObject("FIND_RESULT", findResult);
            return modelAndView;
        }
        else
        {
            return new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);
        }
    }

	/**
	 * Determine the view guid to use when making requests against the Festival Servers.
	 *
	 * @param documentUndecorated the undecorated document whose default view is used when no view is given.
	 * @param viewUndecorated the view to use when invoking functions on the Festival server.  If null, the
	 * default view of the document is used.
	 * @return the Guid of the view to use (or null for a standard view).
	 */
	private Guid determineViewGuid(UndecoratedGuid documentUndecorated, UndecoratedGuid viewUndecorated)
	{
		Guid viewGuid = null;

		if (viewUndecorated == null)
		{
			// User is requesting the default view of the document.
			// This user specific view we have to get from Festival. So, we have to
			// make a call.
			DocumentViewDefinition defaultView = (DocumentViewDefinition) getRmView().getDefaultViewDefinition(documentUndecorated.guid);
			// The default view's own Guid may itself be null, and it is passed on unchanged.
			viewGuid = defaultView.getViewGuid();
		}
		else if (viewUndecorated.isStandardView)
		{
			// User has chosen a system view whose content is common for all users of the document.
			viewGuid = null;
		}
		else
		{
			// User has chosen a view whose definition is unique to that user.
			viewGuid = viewUndecorated.guid;
		}

		return viewGuid;
	}


    /**
     * Determines whether a specific view contains options that are not supported within Doors Web Access.
     *
     * @param viewDefinition the view whose options are to be checked.
     * @return true if the view contains settings that are not supported in Doors Web Access, otherwise false.
     */
    private boolean hasUnsupportedViewOptions(DocumentViewDefinition viewDefinition)
    {
        // Each suppress flag silences only its own warning. A view option that is not suppressed
        // is enough to report the view as unsupported.
        Configuration configurationSystem = ConfigurationImpl.getInstance();
        boolean suppressCompressed =
                configurationSystem.getBooleanProperty(BooleanProperty.SUPPRESS_VIEW_COMPRESSED_WARNING);
        boolean suppressShowPictures =
                configurationSystem.getBooleanProperty(BooleanProperty.SUPPRESS_VIEW_SHOW_PICTURES_WARNING);
        boolean suppressShowLevel =
                configurationSystem.getBooleanProperty(BooleanProperty.SUPPRESS_VIEW_SHOW_LEVEL_WARNING);
        boolean suppressShowOutlining =
                configurationSystem.getBooleanProperty(BooleanProperty.SUPPRESS_VIEW_SHOW_OUTLINING_WARNING);
        boolean suppressShowGraphics =
                configurationSystem.getBooleanProperty(BooleanProperty.SUPPRESS_VIEW_SHOW_GRAPHICS_MODE_WARNING);
        boolean suppressShowLinks =
                configurationSystem.getBooleanProperty(BooleanProperty.SUPPRESS_VIEW_SHOW_EXPLORER_LINKS_WARNING);

        boolean hasCompressedNodes = false;

        // A null compressed-node collection is treated as having no compressed nodes.
        if (null != viewDefinition.getCompressedNodes() && viewDefinition.getCompressedNodes().size() > 0)
        {
            hasCompressedNodes = true;
        }

        if ( (hasCompressedNodes && !suppressCompressed) ||
                (!viewDefinition.showPictures() && !suppressShowPictures) ||
                (viewDefinition.showLevel() != 0 && !suppressShowLevel) ||
                (viewDefinition.showOutlining() && !suppressShowOutlining) ||
                (viewDefinition.showGraphicsMode() && !suppressShowGraphics) ||
                (!viewDefinition.showDocExplorerLinks() && !suppressShowLinks)
                )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


	protected RmAddressing getRmAddressing()
	{
		return rmAddressing;
	}

}
