package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.FindResult;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.ViewDelta;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the Document interface.
 *
 */
public class DocumentImp extends ContainerObjectImp implements Document {

    private Guid defaultView = null;
    private boolean partial = true;
    private List<ViewDefinition> documentViews = new ArrayList<ViewDefinition>();
    private Map<Guid, ViewContent> viewContentList = new HashMap<Guid, ViewContent>();
    private Set<Guid> baselineGuids = new HashSet<Guid>();
    private BaselineIndexType baselineIndex = null;
    private boolean mayCreateDiscussions = false;
    private HashMap<Guid, ViewDefinition> preservedViews = new HashMap<Guid, ViewDefinition>();
    private static final long serialVersionUID = -2626774794650402659L;
    
    public DocumentImp(Guid guid) {
        super(guid);
    }

    @Override
    public void resetLocalData() {
        super.resetLocalData();
        defaultView = null;
        partial = true;
        baselineGuids.clear();
        baselineIndex = null;
    }

    /**
     * Methods for standard view.
     */
    private static ViewDefinition getStandardView() {
        ViewDefinitionImpl viewDefinition = null;
        viewDefinition = new ViewDefinitionImpl();
        viewDefinition.setShowChangeBars(true);
        viewDefinition.setShowDocExplorerLinks(true);
        viewDefinition.setShowPictures(true);

        ColumnImpl idCol = new ColumnImpl();
        idCol.setGuid(null);
        idCol.setTitle("Id");
        idCol.setWidth(50);
        idCol.setIsIdentifier(true);
        idCol.setAttrName("");
        idCol.setAlignment("Right");
        viewDefinition.add(idCol);

        ColumnImpl mainCol = new ColumnImpl();
        mainCol.setGuid(null);
        mainCol.setTitle("");
        mainCol.setWidth(560);
        mainCol.setMainColumn(true);
        mainCol.setAlignment("Left");
        viewDefinition.add(mainCol);

        return viewDefinition;
    }

    /**
     * Gets the view definition with the given id from the document's views.
     * 
     * @param viewId
     *            NULL if the standard view should be returned.
     */
    public ViewDefinition getView(Guid viewId) {
        // A null viewId gives the built-in standard view. An unknown id gives null.
        if (null == viewId) {
            return getStandardView();
        }
        else {
            ViewDefinition viewDef = getViewFromDocumentViews(viewId);
            return viewDef;
        }
    }

    private ViewDefinition getViewFromDocumentViews(Guid viewId) {
        for (ViewDefinition vd : documentViews) {
            if (vd.getGuid().isEqualId(viewId)) {
                return vd;
            }
        }
        return null;
    }

    public void recalculateView(Guid viewGuid) {
        ListIterator<ViewDefinition> iterator = documentViews.listIterator();
        while (iterator.hasNext()) {
            ViewDefinition viewDefinition = iterator.next();
            // Views are matched by version of the Guid, yet the content cache below is keyed by
            // the exact viewGuid.
            if (!viewDefinition.getGuid().isVersionOf(viewGuid)) {
                continue;
            }
            //
            // Clear any deferred attributes that may have been loaded.
            //
            List<Guid> guidList = new ArrayList<Guid>();
            // Only views that have layout DXL attributes need their cached objects cleared. The
            // break below stops after the first matching view.
            viewDefinition.getLayoutDXLAttrubiteNames(guidList);
            if (!guidList.isEmpty()) {
                ViewContent fullPage = viewContentList.get(viewGuid);
                if (null != fullPage) {
                    List<Guid> requiredObjects = new ArrayList<Guid>();
                    for (ViewContentElement element : fullPage.getViewList()) {
                        requiredObjects.add(element.getGuid());
                    }
                    List<HierarchyObject> objects = getManager()
                            .get(requiredObjects);
                    for (HierarchyObject ho : objects) {
                        // clear the DXL Attributes from the list of deferred
                        // ones
                        ho.clearDeferredAttributes(guidList);
                    }
                }
            }
            break;
        }
        // clear the view contents
        viewContentList.remove(viewGuid);
        // restore the view definition to the server version
        restoreViewDefinition(viewGuid);
    }

    /**
     * Replace the view in the documentViews list with the original unmodified
     * view definition (in case local modifications were kept by addViews).
     */
    private void restoreViewDefinition(Guid viewGuid) {
        // Without a preserved server version, the view definition is removed from documentViews
        // entirely.
        ViewDefinition preservedView = preservedViews.get(viewGuid);
        ListIterator<ViewDefinition> iterator = documentViews.listIterator();
        while (iterator.hasNext()) {
            ViewDefinition viewDefinition = iterator.next();
            if (!viewDefinition.getGuid().isVersionOf(viewGuid)) {
                continue;
            }
            if (preservedView != null) {
                iterator.set(preservedView);
            } else {
                iterator.remove();
            }
            break;
        }
    }

    /**
     * Loads the deferred data for a list of objects. Objects are checked
     * individually for deferred data and requested from the server in a single
     * call (if any deferrals exist).
     * 
     * @param objects
     *            a list of objects.
     */
    private void loadDeferredData(List<HierarchyObject> objects, Guid view) {
        // get objects containing deferred data.
        List<Guid> requiredObjects = new ArrayList<Guid>(objects.size());
        for (HierarchyObject object : objects) {
            if (object.containsDeferredData()) {
                requiredObjects.add(object.getGuid());
            }
        }
        // Only objects that still hold deferred data are requested. Nothing is sent when there are
        // none, and the rest go in a single call.
        if (requiredObjects.size() > 0) {
            // pass the active view to load the correct deferred data
            getManager().getDeferredData(requiredObjects, view);
        }
    }

    /**
     * 
     * Gets the raw information needed to create a page. If the parameter values
     * are invalid then an error results or the PageContent result may contain
     * less than the required number of ViewRows.
     * 
     * If -1 is given as the <code>startViewRow</code> then the last "page" of
     * information is requested.
     * 
     * @param view
     *            the view.
     * @param startViewRow
     *            -1 to indicate the last "page" of information.
     * @param quantity
     *            the number of elements to return; must be greater than 0.
     * @return a PageContent object.
     */
    public PageContent getPage(Guid view, int startViewRow, int quantity) {
        ViewContent fullPage = getViewContent(view);

        List<Guid> requiredObjects = new ArrayList<Guid>(quantity);
        int startObject = startViewRow;

        PageContent pageContent = new PageContent();
        List<ViewContentElement> objectViewInfo = pageContent
                .getObjectViewInfo();
        objectViewInfo.clear();

        List<ViewContentElement> viewList = fullPage.getViewList();

        // A startViewRow of -1 selects the last element as the target. With beforeCount 0 the
        // range starts there, and fillToCount then backfills a full last page.
        if (-1 == startObject) {
            startObject = viewList.size() - 1;
        }
        
        // beforeCount is 0, so the requested row is the first row of the page, apart from the
        // shifts for table rows and filling.
        int[] indexes = getListRangeIndexes(startViewRow, startObject, 0,
                quantity, fullPage, true);
        //
        // Save the start index of the page.
        //
        pageContent.setStartIndex(indexes[0]);

        for (int i = indexes[0]; i < indexes[1]; i++) {
            requiredObjects.add(viewList.get(i).getGuid());
        }
        
        List<HierarchyObject> objects = getManager().get(requiredObjects);
        // load deferred data in a single call if deferred data exists.
        loadDeferredData(objects, view);
        pageContent.setChildNodes(objects);

        // objectViewInfo is paired by position with the objects returned by the manager, starting
        // at indexes[0]. This relies on get returning the objects in the requested order.
        for (int i = 0; i < pageContent.getChildNodes().size(); i++) {
            objectViewInfo.add(i, viewList.get(indexes[0] + i));
        }

        return pageContent;

    }

    public ViewHeadingContent getViewHeadings(Guid viewId) {
        ViewContent fullPage = getViewContent(viewId);
        ViewHeadingContent vhc = new ViewHeadingContent();
        vhc.setHeadingInfo(fullPage.getHeadingList());
        return vhc;
    }

    public ViewContentElement getRowHeadingViewContentElement(Guid viewId,
            Guid row) {
        ViewContent fullPage = getViewContent(viewId);
        List<Guid> rows = new ArrayList<Guid>();
        rows.add(row);
        List<ViewContentElement> vce = fullPage.getViewContentElement(rows);
        // The row is assumed to be present in the view, since an empty result would make get(0)
        // fail.
        return vce.get(0).getRelevantHeading();
    }

    public List<ViewContentElement> getViewContentElement(Guid viewId,
            List<Guid> row) {
        ViewContent fullPage = getViewContent(viewId);
        List<ViewContentElement> viewContentElements = fullPage
                .getViewContentElement(row);
        return viewContentElements;
    }

    public ViewContentElement getViewContentElementByObjectNumber(Guid viewId,
            String objectNumber) {
        ViewContent fullPage = getViewContent(viewId);
        ViewContentElement viewContentElement = fullPage
                .getViewContentElementByObjectNumber(objectNumber);
        return viewContentElement;
    }

    public PageContent getPage(Guid view, Guid targetObject, int beforeCount,
            int totalCount) {
        ViewContent fullPage = getViewContent(view);

        PageContent pageContent = new PageContent();

        int[] indexes = getIndexes(fullPage, pageContent, targetObject,
                beforeCount, totalCount, true);

        List<ViewContentElement> viewList = fullPage.getViewList();
        List<Guid> requiredObjects = new ArrayList<Guid>(totalCount);

        List<ViewContentElement> objectViewInfo = pageContent
                .getObjectViewInfo();
        objectViewInfo.clear();

        pageContent.setStartIndex(indexes[0]);
        for (int i = indexes[0]; i < indexes[1]; i++) {
            requiredObjects.add(viewList.get(i).getGuid());
        }
        // load deferred data in a single call if deferred data exists.
        List<HierarchyObject> objects = getManager().get(requiredObjects);
        loadDeferredData(objects, view);
        pageContent.setChildNodes(objects);

        for (int i = 0; i < pageContent.getChildNodes().size(); i++) {
            objectViewInfo.add(i, viewList.get(indexes[0] + i));
        }

        return pageContent;
    }

    public ViewFragment getViewFragment(Guid view, Guid targetObject,
            int beforeCount, int totalCount) {
        ViewContent fullPage = getViewContent(view);
        PageContent pageContent = new PageContent();
        // No backfill is done, so a fragment near the end of the view can hold fewer than
        // totalCount elements.
        int[] indexes = getIndexes(fullPage, pageContent, targetObject,
                beforeCount, totalCount, false);
        List<ViewContentElement> viewList = fullPage.getViewList();
        List<ViewContentElement> requiredObjects = new ArrayList<ViewContentElement>(
                totalCount);
        boolean isFirst = false;
        boolean isLast = false;
        // isFirst and isLast report whether the fragment touches the start or the end of the whole
        // view. fillToCount is false here, so the fragment is not backfilled.
        if (0 == indexes[0]) {
            isFirst = true;
        }
        for (int i = indexes[0]; i < indexes[1]; i++) {
            requiredObjects.add(viewList.get(i));
        }
        if (viewList.size() == indexes[1]) {
            isLast = true;
        }

        ViewFragment viewFragment = new Document.ViewFragment(isFirst, isLast,
                requiredObjects);
        return viewFragment;
    }

    public List<ViewContentElement> getDescendants(Guid view, Guid objectGuid) {
        ViewContent fullPage = getViewContent(view);
        List<ViewContentElement> descendants = new ArrayList<ViewContentElement>();
        List<ViewContentElement> viewList = fullPage.getViewList();
        int targetLevel = -1;
        String targetParaNum = "";
        // This is a single pass. The target sets the level and the paragraph number, the deeper
        // elements after it are collected, and the first element at the same or a shallower level
        // ends the scan. Elements before the target are ignored because targetLevel is still -1.
        for (int targetObject = 0; targetObject < viewList.size(); targetObject++) {
            ViewContentElement viewContentElement = viewList.get(targetObject);
            if (objectGuid.equals(viewContentElement.getGuid())) {
                targetLevel = viewContentElement.getLevel();
                targetParaNum = viewContentElement.getParaNum();
            } else if (targetLevel > 0 && targetLevel < viewContentElement.getLevel()) {
                // Deeper elements count only if their paragraph number has the target's number as
                // a prefix.
                if (viewContentElement.getParaNum().startsWith(targetParaNum)) {
                    descendants.add(viewList.get(targetObject));
                }
            } else if (targetLevel > 0 && targetLevel >= viewContentElement.getLevel()) {
                break;
            }
        }
        // Null means the object was not found or its level is not positive. An empty list means it
        // has no descendants.
        if (targetLevel > 0)
            return descendants;
        return null;
    }

    /**
     * Compute view list indexes for a page of data around a target object.
     * 
     * 1. Find the target object Guid in the view and get its row index
     * (defaults to the top if not found).
     * 
     * 2. Find the view indexes that fill the page.
     * 
     * @param pageContent
     *            receives the target index.
     * @param targetObject
     * @param beforeCount
     * @param totalCount
     * @return the start index and one past the end index.
     */
    private int[] getIndexes(ViewContent fullPage, PageContent pageContent,
            Guid targetObject, int beforeCount, int totalCount,
            boolean fillToCount) {
        // Find targetObject in the view list and save its index.
        int currentViewRow = 0;
        List<ViewContentElement> viewList = fullPage.getViewList();
        int currentObj = 0;

        // The target is matched with isVersionOf, so any version of the object's Guid locates its
        // row.
        while (currentObj < viewList.size()
                && !viewList.get(currentObj).getGuid().isVersionOf(targetObject)) {
            currentObj++;
        }

        currentViewRow = currentObj;

        // An object that is not found makes the top of the view the target, and the page is built
        // from row 0 rather than failing.
        if (currentObj >= viewList.size()) {
            // didn't find object, default to top
            currentViewRow = 0;
            currentObj = 0;
        }

        // Set the target object index
        pageContent.setTargetIndex(currentViewRow);

        int[] indexes = getListRangeIndexes(currentViewRow, currentObj,
                beforeCount, totalCount, fullPage, fillToCount);
        return indexes;
    }

    /**
     * Get a range of indexes for an ArrayList of ViewRow objects based on the
     * request paging parameters.
     * 
     * @param targetRow --
     *            the row that should be targeted (not used in the calculation)
     * @param targetObject --
     *            the object that should be targeted
     * @param beforeCount
     *            ViewRows before the target to include.
     * @param totalCount
     *            total ViewRows to include.
     * @return an array of two indexes. The first is the index into the
     *         ArrayList of the first object to return. The second is one past
     *         the last element to return.
     */
    private static int[] getListRangeIndexes(int targetRow, int targetObject,
            int beforeCount, int totalCount, ViewContent fullPage,
            boolean fillToCount) {
        // The checks below require 0 <= beforeCount < totalCount. A violation throws
        // DataModelException with INVALID_PARAMETER.
        if (beforeCount < 0) {
            throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,
                    "beforeCount cannot be negative.");
        }
        if (totalCount <= 0) {
            throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,
                    "totalCount must be greater than 0.");
        }
        if (totalCount <= beforeCount) {
            throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,
                    "totalCount must be greater than beforeCount.");
        }

        List<ViewContentElement> viewList = fullPage.getViewList();
        // An empty view yields the empty range {0, 0}, so callers' loops over [start, end) do
        // nothing.
        if (0 == viewList.size()) {
            // nothing to return
            return new int[] { 0, 0 };
        }
        // An index past the end is clamped to the last element. getPage passes viewList.size() - 1
        // for -1, and otherwise passes startViewRow unchanged.
        if (targetObject >= viewList.size()) { // target object not found
            targetObject = viewList.size() - 1; // use the last object
        }

        // Find first object from the top of the page.
        int startObject = targetObject;
        int currentObj = startObject;
        // Step back from the target so that up to beforeCount rows precede it, stopping at the
        // top. Example: targetObject 10 and beforeCount 3 give 7; targetObject 1 and beforeCount 3
        // give 0.
        while ((currentObj > 0) && (targetObject - currentObj < beforeCount)) {
            currentObj--;
        }
        // if object is part of a table then start at beginning of the row
        while ((currentObj > 0) && viewList.get(currentObj).isCell()
                && viewList.get(currentObj - 1).isCell()
                && !viewList.get(currentObj - 1).isRowEnd()) {
            currentObj--;
        }
        startObject = currentObj;

        // The start of the page is now set
        int endObject;
        currentObj = targetObject;
        // include all objects until
        // 1) list ends or
        // 2) totalCount objects included
        while ((currentObj < viewList.size())
                && (currentObj - startObject < totalCount)) {
            currentObj++;
        }
        endObject = currentObj;
        // if object is part of a table then end at end of the row
        while ((endObject < viewList.size())
                && viewList.get(endObject - 1).isCell()
                && !viewList.get(endObject - 1).isRowEnd()) {
            endObject++;
        }

        // the end of the page is now set
        // Fill in before if needed.
        if (fillToCount && (endObject - startObject < totalCount)) {
            while ((startObject > 0) && (endObject - startObject < totalCount)) {
                startObject--;
            }
            // if object is part of a table then start at beginning of the row
            while ((startObject > 0) && viewList.get(startObject).isCell()
                    && viewList.get(startObject - 1).isCell()
                    && (!viewList.get(startObject - 1).isRowEnd())) {
                startObject--;
            }
        }
        return new int[] { startObject, endObject };
    }

    public FindResult findNext(Guid viewId, String searchTerm,
            Guid startObject, Guid endObject, boolean isRegExp,
            boolean matchCase, boolean isNewSearch) {
        return doFind(viewId, searchTerm, startObject, endObject, isRegExp,
                matchCase, isNewSearch, false);
    }

    public FindResult findPrevious(Guid viewId, String searchTerm,
            Guid startObject, Guid endObject, boolean isRegExp,
            boolean matchCase, boolean isNewSearch) {
        return doFind(viewId, searchTerm, startObject, endObject, isRegExp,
                matchCase, isNewSearch, true);
    }

    public FindResult doFind(Guid viewId, String searchTerm, Guid startObject,
            Guid endObject, boolean isRegExp, boolean matchCase,
            boolean isNewSearch, boolean backwards) {
        ViewContent fullPage = getViewContent(viewId);
        List<ViewContentElement> viewList = fullPage.getViewList();

        if (viewList.size() > 0) {
            // A new search clears the current match, so findInCache starts at startObject instead
            // of the element after it.
            if (isNewSearch) {
                // reset the current matched object because its a new search.
                fullPage.setCurrentMatchedObjectGuid(null);
            }

            boolean searchHasChanged = fullPage.searchHasChanged(searchTerm,
                    isRegExp, matchCase);
            FindCacheResult findCacheResult = new FindCacheResult();
            // Cached match flags are reused only while the term, the regular expression flag and
            // the case setting are unchanged. Otherwise updateSearch takes effect before the
            // manager's find.
            if (!searchHasChanged) { // do a find from current position
                findCacheResult = findInCache(viewList, fullPage, startObject,
                        backwards);
            } else { // search criteria has changed, so update the search
                     // of full page
                fullPage.updateSearch(searchTerm, isRegExp, matchCase);
            }

            if (null == findCacheResult.findResults) // not
            // found in
            // cache,so search using find dxl
            {
                // The server search resumes at the first element whose match state is unknown, so
                // elements already classified are not searched again.
                if (findCacheResult.firstUnknown != null) {
                    startObject = findCacheResult.firstUnknown;
                }
                getManager().find(getGuid(), viewId, searchTerm, startObject,
                        endObject, isRegExp, matchCase, fullPage, backwards);
               // The cache is searched again from startObject, which may now be firstUnknown,
               // after the manager has updated the match flags.
               findCacheResult = findInCache(viewList, fullPage, startObject,
                        backwards);
            }

            if (null != findCacheResult.findResults) {
                if (findCacheResult.findResults.getMatched()) {
                    fullPage.setCurrentMatchedObjectGuid(findCacheResult.findResults
                            .getGuid());
                }
                return findCacheResult.findResults;
            } else { // matched nothing while searching whole table/document
                if (backwards) {
                    Guid returnGuid = null;
                    // set the returnguid, if the last compared object is the
                    // first element of the view
                    if ((null != fullPage.getLastComparedObjectGuid())
                            && fullPage
                                    .getLastComparedObjectGuid()
                                    .getObjectId()
                                    .equals(viewList.get(0).getGuid()
                                            .getObjectId())) {
                        returnGuid = viewList.get(viewList.size() - 1).getGuid();
                    }
                    return new FindResultImpl(false, true, returnGuid);
                } else {
                    Guid returnGuid = null;
                    // set the returnguid, if the last compared object is the
                    // last element of the view
                    if ((null != fullPage.getLastComparedObjectGuid())
                            && fullPage
                                    .getLastComparedObjectGuid()
                                    .getObjectId()
                                    .equals(viewList.get(viewList.size() - 1)
                                            .getGuid().getObjectId())) {
                        returnGuid = viewList.get(0).getGuid();
                    }
                    return new FindResultImpl(false, true, returnGuid);
                }
            }
        } else {
            // An empty view returns no match and no end-of-document flag.
            return new FindResultImpl(false, false, null);
        }
    }

    private FindCacheResult findInCache(List<ViewContentElement> viewList,
            ViewContent fullPage, Guid startObject, boolean backwards) {
        FindCacheResult result = new FindCacheResult();
        int i = 0; // check at the first element of the view list
        // check if startobject exists in the viewlist and get the index of the
        // corresponding element
        while (i < viewList.size()) {
            if (viewList.get(i).getGuid().getObjectId().equals(
                    startObject.getObjectId())) {
                break;
            }
            i++;
        }
        // If startObject is not in the view, the result is no match without the end flag, and no
        // server search is done, since findResults is not null.
        if (i == viewList.size()) {
            result.findResults = new FindResultImpl(false, false, null);
            return result;
        }

        // if the current matched element is being searched again then return
        // the
        // next occurence
        if (startObject.equals(fullPage.getCurrentMatchedObjectGuid())) {
            if (!backwards) {
                if (viewList.size() - 1 == i) {
                    result.findResults = new FindResultImpl(false, true,
                            (viewList.get(0).getGuid()));
                    return result;
                } else {
                    i++;
                }
            } else {
                if (i == 0) {
                    result.findResults = new FindResultImpl(false, true,
                            (viewList.get(viewList.size() - 1).getGuid()));
                    return result;
                } else {
                    i--;
                }
            }
        }
        // search in cache starting from 'i' in the search direction
        if (viewList.size() > i) {
            if (!backwards) {
                // Scanning stops at the first element whose state is unknown. Elements already
                // known not to match are skipped.
                while ((i < viewList.size())
                        && !(viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown)) {
                    if (viewList.get(i).getIsMatch() == ViewContentElement.Match.match) {
                        Guid returnGuid = viewList.get(i).getGuid();
                        boolean matched = true;
                        result.findResults = new FindResultImpl(
                                matched, i == viewList.size(), returnGuid);
                        return result;
                    }
                    i++;
                }
            } else {
                while ((i >= 0)
                        && !(viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown)) {
                    if (viewList.get(i).getIsMatch() == ViewContentElement.Match.match) {
                        Guid returnGuid = viewList.get(i).getGuid();
                        boolean matched = true;
                        result.findResults = new FindResultImpl(
                                matched, i == -1, returnGuid);
                        return result;
                    }
                    i--;
                }
            }
            // flag set to indicate EOD/BOD
            if (i == -1) {
                result.findResults = new FindResultImpl(false, true,
                        (viewList.get(viewList.size() - 1).getGuid()));
                return result;
            } else if (i == viewList.size()) {
                result.findResults = new FindResultImpl(false, true,
                        (viewList.get(0).getGuid()));
                return result;
            }
            // if an unknown was found get hold of the guid because
            // that's where we'll start the dxl search and update cache
            if (viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown) {
                result.firstUnknown = viewList.get(i).getGuid();
            }
        }
        return result;
    }

    private static class FindCacheResult {
        private FindResultImpl findResults;
        private Guid firstUnknown;
    }

    /**
     * Content is fetched from the manager once per view and kept until recalculateView removes it.
     * Every reader of a view goes through this cache.
     */
    private ViewContent getViewContent(Guid view) {
        // the view content is requested once per view and then cached
        ViewContent fullPage = viewContentList.get(view);
        if (null == fullPage) {
            fullPage = applyView(view);
            viewContentList.put(view, fullPage);
        }
        return fullPage;
    }

    public Guid getViewStart(Guid view) {
        ViewContent fullPage = getViewContent(view);
        // An empty view gives null, both here and in getViewEnd.
        if ((null == fullPage) || (0 == fullPage.getViewList().size())) {
            return null;
        } else {
            List<ViewContentElement> viewList = fullPage.getViewList();
            return viewList.get(0).getGuid();
        }
    }

    public Guid getViewEnd(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if ((null == fullPage) || (0 == fullPage.getViewList().size())) {
            return null;
        } else {
            List<ViewContentElement> viewList = fullPage.getViewList();
            return viewList.get(viewList.size() - 1).getGuid();
        }
    }

    public int getRowCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }
        return fullPage.getRowCount();
    }

    public int getTableCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }
        return fullPage.getTableCount();
    }

    public int getCellCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }
        return fullPage.getCellCount();
    }

    public int getRequirementCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }
        return fullPage.getRequirementCount();
    }

    public List<ViewFragment> applyViewDeltas(Guid viewGuid, List<ViewDelta> viewDeltas) {
        ViewContent viewContent = getViewContent(viewGuid);
        ViewDefinition viewDefinition = getView(viewGuid);
        List<ViewFragment> viewFragments = new ArrayList<ViewFragment>();
        // firstAffected starts at MAX_VALUE to mark that nothing was affected. Paragraph numbers
        // are recalculated only once, over the combined range of all the deltas.
        int firstAffected = Integer.MAX_VALUE;
        int lastAffected = 0;
        for (ViewDelta viewDelta : viewDeltas) {
            if (viewDelta.getElements().size() == 0) {
                // no elements: return an empty fragment
                viewFragments.add(new ViewFragment(false, false,
                        new ArrayList<ViewContentElement>()));
                continue;
            }
            switch (viewDelta.getDeltaAction()) {
                case INSERT: {
                    ViewContent.ViewElementModifyResults insertResult = viewContent.insertElements(viewDelta.getElements());
                    if (insertResult.firstAffectedElementIndex < firstAffected) {
                        firstAffected = insertResult.firstAffectedElementIndex;
                    }
                    if (insertResult.lastAffectedElementIndex > lastAffected) {
                        lastAffected = insertResult.lastAffectedElementIndex;
                    }
                    viewFragments.add(insertResult.viewFragment);
                    break;
                }
                // With deleted elements shown, a vetoable remove leaves the content in place and
                // returns a fragment around the first element. It holds one row before and the
                // element count plus 2 in total. Otherwise it is handled as a REMOVE.
                case VETOABLE_REMOVE: // fall through unless deleted elements are shown
                    if ((null != viewDefinition) && viewDefinition.showDeleted()) {
                        ViewFragment viewFragment = getViewFragment(viewGuid,
                                ((ViewContentElement) viewDelta.getElements().get(0)).getGuid(), 1, viewDelta.getElements().size()+2);
                        viewFragments.add(viewFragment);
                        break;
                    }
                case REMOVE: {
                    ViewContent.ViewElementModifyResults removeResults = viewContent.removeElements(viewDelta.getElements());
                    if (removeResults.firstAffectedElementIndex < firstAffected) {
                        firstAffected = removeResults.firstAffectedElementIndex;
                    }
                    if (removeResults.lastAffectedElementIndex > lastAffected) {
                        lastAffected = removeResults.lastAffectedElementIndex;
                    }
                    viewFragments.add(removeResults.viewFragment);
                    break;
                }
            }
        }
        if (firstAffected != Integer.MAX_VALUE) {
            if ((null != viewDefinition) &&
                    (viewDefinition.showFiltered())) {
                viewContent.calculateAndSetFilteredParagraphNumbers(firstAffected, lastAffected);
            } else {
                viewContent.calculateAndSetStandardParagraphNumbers(firstAffected, lastAffected);
            }
        }
        return viewFragments;
    }

    public void updateRelevantHeading(Guid viewGuid, ViewContentElement viewContentElement) {
        ViewDefinition viewDefinition = getView(viewGuid);
        ViewContent viewContent = getViewContent(viewGuid); // will get the view
        // content even if not
        // exists
        viewContentElement.setLevelOffset(0);
        ViewContent.ViewElementModifyResults viewModify = viewContent
                .updateRelevantHeading(viewContentElement);
        if ((null != viewDefinition) &&
                (viewDefinition.showFiltered())) {
            // In a filtered view, the element is marked with the direction of the heading change
            // before the filtered paragraph numbers are recalculated.
            boolean headingRemoved = !viewContentElement.isHeading();
            ViewContentElementImpl.Marker.Transition transition = headingRemoved ? ViewContentElementImpl.Marker.Transition.HEADING_TO_TEXT
                    : ViewContentElementImpl.Marker.Transition.TEXT_TO_HEADING;
            ((ViewContentElementImpl) viewContentElement).setMarker(new ViewContentElementImpl.Marker(transition));
            viewContent.calculateAndSetFilteredParagraphNumbers(
                    viewModify.firstAffectedElementIndex, viewModify.lastAffectedElementIndex);
        } else {
            viewContent.calculateAndSetStandardParagraphNumbers(viewModify.firstAffectedElementIndex,
                    viewModify.lastAffectedElementIndex);
        }
    }

    /**
     * Requests the full view content from the manager.
     * 
     * @param view
     *            the view information.
     * @return a collection of view elements.
     */
    private ViewContent applyView(Guid view) {
        ViewContent page = getManager().getViewContent(getGuid(), view);
        return page;
    }

    /**
     * Return the list of Document Views.
     */
    public List<ViewDefinition> getViewGuids() {
        return documentViews;
    }

    /**
     * Sets whether this document is partial.
     */
    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    /**
     * Is this document partial?
     */
    public boolean isPartial() {
        return partial;
    }

    /**
     * Add additional views.
     * 
     * @param views
     */
    public void addViews(List<ViewDefinition> views) {
        // Views whose content is already in viewContentList keep the existing
        // local definition; the unmodified definitions are remembered so that
        // restoreViewDefinition can put them back.
        Set<Guid> inUse = viewContentList.keySet();
        preservedViews = new HashMap<Guid, ViewDefinition>();
        ListIterator<ViewDefinition> iterator = views.listIterator();
        while (iterator.hasNext()) {
            ViewDefinition viewDefinition = iterator.next();
            // For views that are already loaded, the local definition replaces the incoming one in
            // the caller's list, and that list then becomes documentViews itself. The unmodified
            // server definition is still stored below.
            if (inUse.contains(viewDefinition.getGuid())) {
                ViewDefinition preservedView = getViewFromDocumentViews(viewDefinition.getGuid());
                iterator.set(preservedView); // replace DXL view with local view
            }
            // remember the unmodified view so local versions can be replaced
            // with server ones as needed
            preservedViews.put(viewDefinition.getGuid(), viewDefinition);
        }
        documentViews = views;
    }

    /**
     * Set the default view.
     */
    public void setDefaultView(Guid viewGuid) {
        defaultView = viewGuid;
    }

    /**
     * Get the default view.
     */
    public Guid getDefaultView() {
        return defaultView;
    }

    /**
     * Invalidate this document and all in it. Doesn't have to remove from
     * cache, simply ensure content is not used.
     * 
     * 
     * @param ersSequence
     */
    public void invalidateAllInDoc(long ersSequence) {
		LogSystem.debug(this.getClass(), "invalidateAllInDoc",
				new Object[] { ersSequence });
		List<HierarchyObject> objectsInDoc = getManager()
				.findIfCachedByDoc(getGuid());
		if ((objectsInDoc != null) && (objectsInDoc.size() > 0)) {
			Iterator<HierarchyObject> iterator = objectsInDoc.iterator();
			while (iterator.hasNext()) {
				HierarchyObject ho = (HierarchyObject) iterator.next();
				// Link objects are skipped. Every other cached object of the document is
				// invalidated with the given sequence and stays in the cache.
				if (!(ho instanceof LinkObjectImp)) {
					RemoteObject ro = InterfaceBroker
							.getRemoteObject(ho);
					ro.invalidate(ersSequence);
				}
			}
		}
	}

    @Override
    public boolean isBaselined() {
        return getKind().getBaseType() == Kind.KindType.BASELINE;
    }

    public boolean mayCreateDiscussions() {
        return mayCreateDiscussions;
    }

    public void setMayCreateDiscussions(boolean mayCreateDiscussions) {
        this.mayCreateDiscussions = mayCreateDiscussions;
    }

    public void setBaselineGuids(Set<Guid> baselineGuids) {
        this.baselineGuids = baselineGuids;
    }

    public Set<Guid> getBaselineGuids() {
        return baselineGuids;
    }

    public void setBaselineIndex(BaselineIndexType baselineIndex) {
        this.baselineIndex = baselineIndex;
    }

    public BaselineIndexType getBaselineIndex() {
        return baselineIndex;
    }

    public List<HierarchyObject> getBaselines() {
        // The document is refreshed first so that baselineGuids is current. An empty set returns
        // an immutable empty list without asking the manager.
        refreshIfNecessary();
        if (baselineGuids.size() == 0) {
            return Collections.emptyList();
        } else {
            List<HierarchyObject> baselines = getManager().get(baselineGuids);
            return baselines;
        }
    }

}
