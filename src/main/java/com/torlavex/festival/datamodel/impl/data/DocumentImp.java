package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.FindResult;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Document implementation that caches one ViewContent per view Guid and serves paging, heading and
 * find requests from that cache, fetching from the manager only on a miss.
 */
public class DocumentImp extends ContainerObjectImp implements Document {
  private Guid defaultView = null;
  private Set<BaselineMetadata> baselineMetadata = new HashSet<BaselineMetadata>();
  /**
   * Starts as true and is set to true again by resetLocalData.
   */
  private boolean partial = true;
  private List<ViewDefinition> documentViews = new ArrayList<ViewDefinition>();
  /** Caches the ViewContent of each view */
  private Map<Guid,ViewContent> viewContentList = new HashMap<Guid,ViewContent>();
  private BaselineIndexType baselineIndex = null;
  private boolean mayCreateDiscussions = false;
  //if this the #id of the document and it is baselined then this remote field is the #id of the liveDocument equivalent 
  private Guid liveDocument = null;

	/**
	 * Result of a cache scan: findResults is set when the cache alone answers the find; otherwise
	 * firstUnknown marks where a server search must resume.
	 */
	private static class FindCacheResult {
		private FindResultImpl findResults;
		private Guid firstUnknown;
	}

  private static final long serialVersionUID = -2626774794650402659L;

	public DocumentImp(Guid guid) {
		super(guid);
	}

  @Override
  public void resetLocalData() {
    super.resetLocalData();
    defaultView = null;
    partial = true;
    liveDocument = null;
    documentViews.clear();
    viewContentList.clear();
    baselineMetadata.clear();
    baselineIndex = null;
  }

  /**
   * Builds a fresh default view with an identifier column (width 50) and a main column (width 560)
   * each time it is called.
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
   * A null viewId always gives the standard view. A stale document is read again first.
   */
  public ViewDefinition getView(Guid viewId) {
    ViewDefinition viewDef = null;
    refreshIfNecessary();
    
    if (null == viewId) {
      viewDef = getStandardView();
    } else if (!needsUpdate()){
      for (ViewDefinition vd : documentViews) {
        if (vd.getGuid().isEqualId(viewId)) {
          viewDef = vd;
          break;
        }
      }
      // Views not yet known locally are fetched from the manager, and the result is not added to
      // documentViews.
      if (null == viewDef) {
        viewDef = getManager().getView(getGuid(), viewId);
      }

      return viewDef;
    }
    return viewDef;
  }
  
  private void loadDeferredData(List<HierarchyObject> objects, Guid view) {
    List<Guid> requiredObjects = new ArrayList<Guid>(objects.size());
    
    for (HierarchyObject object : objects) {
      if (object.containsDeferredData()) {
          requiredObjects.add(object.getGuid());
      }
    }
    if (requiredObjects.size() > 0) {
      getManager().getDeferredData(requiredObjects, view);
    }
  }

  /**
   * Pages by view row. A row advances on each non-cell element and on each cell that ends a row,
   * so a table row made of several cells counts once.
   */
  public PageContent getPage(final Guid view, final int startViewRow,
      final int quantity) {
    ViewContent fullPage = viewContentList.get(view);
    List<Guid> requiredObjects = new ArrayList<Guid>(quantity);
    int startObject = -1;
    PageContent pageContent = new PageContent();
    List<ViewContentElement> objectViewInfo = pageContent.getObjectViewInfo();
    objectViewInfo.clear();

    if (null == fullPage) {
      fullPage = applyView(view);
      viewContentList.put(view, fullPage);
    }

    //find the startobject
    int currentViewRow = 0;
    List<ViewContentElement> viewList = fullPage.getViewList();
    
    int targetObject = 0;
    while (targetObject < viewList.size()) {
      if (currentViewRow == startViewRow) {
        startObject = targetObject;
        break;
      }
      // Example: [heading, cell, cell(rowEnd), text] gives rows 0,0,0(end),1, so startViewRow 2
      // reaches index 3 after three elements advance the count.
      if (!viewList.get(targetObject).isCell() || viewList.get(targetObject).isRowEnd()) {
        currentViewRow++;
      }
      targetObject++;
    }
    // A startViewRow past the end pages from the last element, not an empty page.
    if (-1 == startObject) {
      //Requested startViewRow is out of bounds, so return the last record
      startObject = viewList.size()-1;
    }
    // The page starts at the start of the view range, but its starting row is taken from index 2,
    // which may be earlier than startViewRow if the start was moved back to the beginning of a
    // table.
    int[] indexes = getListRangeIndexes(currentViewRow, startObject, 0, quantity, fullPage);
    pageContent.setStartIndex(indexes[2]);
    
    for (int i = indexes[0]; i < indexes[1]; i++) {
      requiredObjects.add(viewList.get(i).getGuid());
    }
    List<HierarchyObject> objects = getManager().get(requiredObjects);
    loadDeferredData(objects, view);
    pageContent.setChildNodes(objects);

    // generate the objectViewInfo array
    for (int i = 0; i < pageContent.getChildNodes().size(); i++) {
      objectViewInfo.add(i, viewList.get(indexes[0]+i));
    }

    return pageContent;
  }

  public ViewHeadingContent getViewHeadings(Guid viewId) {
    ViewContent fullPage = viewContentList.get(viewId);
    if (null == fullPage) {
      fullPage = applyView(viewId);
      viewContentList.put(viewId, fullPage);
    }

    ViewHeadingContent vhc = new ViewHeadingContent();
    vhc.setHeadingInfo(fullPage.getHeadingList());

    return vhc;
  }
  
  public ViewContentElement getRowHeadingViewContentElement(Guid viewId, Guid row) {
	    ViewContent fullPage = viewContentList.get(viewId);
	    if (null == fullPage) {
	      fullPage = applyView(viewId);
	      viewContentList.put(viewId, fullPage);
	    }
	    ViewContentElement vce = fullPage.getViewContentElement(row);
	    return vce.getRelevantHeading();
  }
  
  /**
   * Pages around targetObject, with beforeCount rows before it and totalCount rows in all. The
   * target is matched with isVersionOf, so another version of the same object is found.
   */
  public PageContent getPage(final Guid view, Guid targetObject, final int beforeCount, final int totalCount) {
    ViewContent fullPage = viewContentList.get(view);
    List<Guid> requiredObjects = new ArrayList<Guid>(totalCount);
    PageContent pageContent = new PageContent();
    List<ViewContentElement> objectViewInfo = pageContent.getObjectViewInfo();
    objectViewInfo.clear();

    if (null == fullPage) {
      fullPage = applyView(view);
      viewContentList.put(view, fullPage);
    }

    //find the targetObject
    int currentViewRow = 0;
    List<ViewContentElement> viewList = fullPage.getViewList();
    
    int currentObj = 0;
    while (currentObj < viewList.size() && !viewList.get(currentObj).getGuid().isVersionOf(targetObject)) {
      if (!viewList.get(currentObj).isCell() || viewList.get(currentObj).isRowEnd()) {
        currentViewRow++;
      }
      currentObj++;
    }
    // If target object was not found, try to do a paging from beginning
    if (currentObj >= viewList.size()) {
      currentViewRow = 0;
      currentObj = 0;
    }
    pageContent.setTargetIndex(currentViewRow);
    int[] indexes = getListRangeIndexes(currentViewRow, currentObj, beforeCount, totalCount, fullPage);
    pageContent.setStartIndex(indexes[2]);

    for (int i = indexes[0]; i < indexes[1]; i++) {
      requiredObjects.add(viewList.get(i).getGuid());
    }

    List<HierarchyObject> objects = getManager().get(requiredObjects);
    loadDeferredData(objects, view);
    pageContent.setChildNodes(objects);

    // generate the objectViewInfo array
    for (int i = 0; i < pageContent.getChildNodes().size(); i++) {
      objectViewInfo.add(i, viewList.get(indexes[0]+i));
    }

    return pageContent;
  }

  /*
   * returns an array containing [int listStart, int listEnd, int startViewRow] in that order
   * the listEnd element is always + 1 to be able to be used in a subset (from -> to is exclusive)
   */
  private static int[] getListRangeIndexes(int targetRow, int targetObject, int beforeCount, int totalCount, ViewContent fullPage) {
    if (beforeCount < 0) {
      throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, "beforeCount cannot be negative.");
    }
    if (totalCount <= 0) {
      throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, "totalCount must be greater than 0.");
    }
    if (totalCount <= beforeCount) {
      throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, "totalCount must be greater than beforeCount.");
    }

    int startViewRow = targetRow, endViewRow = targetRow;
    int startObject = targetObject, endObject = targetObject;
    List<ViewContentElement> viewList = fullPage.getViewList();
    
    if (0 == viewList.size()) {
      return new int [] {0,0,0};
    }

    // Position list of Guids to be on the correct start position. Current position is the targetElement.
    while (startObject > 0 && targetRow - startViewRow < beforeCount) {
      startObject--;
      if (!viewList.get(startObject).isCell() || viewList.get(startObject).isRowEnd()) {
        startViewRow--;
      }
    }

    // This is the position that would have been used when no tables would be included in page.
    int requestedStart = startViewRow;

    // Make sure a start cannot be inside a table (requires start of table to exist in this page)
    while (startObject > 0 && viewList.get(startObject).isCell() && viewList.get(startObject-1).isCell() && !viewList.get(startObject-1).isTableEnd()) {
      startObject--;
      if (viewList.get(startObject).isRowEnd()) {
        startViewRow--;
      }
    }

    // Position list of Guids to be on the correct end position. Current position is the targetElement.
    while (endObject < viewList.size()-1 && endViewRow - requestedStart + 1<totalCount) {
      if (!viewList.get(endObject).isCell() || viewList.get(endObject).isRowEnd()) {
        endViewRow++;
      }
      endObject++;
    }
    // Make sure an end cannot be inside a table (requires end of table to exist in this page)
    while (endObject < viewList.size() && viewList.get(endObject).isCell() && !viewList.get(endObject).isTableEnd()) {
      // Move first, then check end of row or end of table since we need the row end or table end to be included in the endrange
      endObject++;
      if (viewList.get(endObject).isRowEnd()) {
        endViewRow++;
      }
    }

    // Near the end of the view, the end cannot supply enough rows, so the start is pulled back
    // further to fill the page. The start is then realigned to a table start once more.
    if (endViewRow - startViewRow < totalCount) {
      // This check will never start another correction loop, so we can use if instead of while...
      // Try to fill up end of existing range since two tables at each side reached the end of this range
      while (startObject > 0 && endViewRow-startViewRow+1<totalCount) {
        startObject--;
        if (!viewList.get(startObject).isCell() || viewList.get(startObject).isRowEnd()) {
          startViewRow--;
        }
      }

      // Make sure a start cannot be inside a table (requires start of table to exist in this page)
      while (startObject > 0 && viewList.get(startObject).isCell() && viewList.get(startObject-1).isCell() && !viewList.get(startObject-1).isTableEnd()) {
        startObject--;
        if (viewList.get(startObject).isRowEnd()) {
          startViewRow--;
        }
      }
    }

    return new int [] {startObject, endObject+1, startViewRow};
  }

	/**
	 * Find operations share one cached ViewContent per view, which stores the search terms, each
	 * element's match state and the current match.
	 */
	public FindResult findNext(final Guid viewId, final String searchTerm,
			final Guid startObject, final Guid endObject,
			final boolean isRegExp, final boolean matchCase, boolean isNewSearch) {
		return doFind(viewId, searchTerm, startObject, endObject, isRegExp,
				matchCase, isNewSearch, false);
	}

	public FindResult findPrevious(final Guid viewId, final String searchTerm,
			final Guid startObject, final Guid endObject,
			final boolean isRegExp, final boolean matchCase, boolean isNewSearch) {
		return doFind(viewId, searchTerm, startObject, endObject, isRegExp,
				matchCase, isNewSearch, true);
	}

	public FindResult doFind(final Guid viewId, final String searchTerm,
			Guid startObject, final Guid endObject, final boolean isRegExp,
			final boolean matchCase, boolean isNewSearch, boolean backwards) {
		ViewContent fullPage = getViewContent(viewId);
		List<ViewContentElement> viewList = fullPage.getViewList();

		if (viewList.size() > 0) {
			// A new search drops the remembered match, so the start object is itself examined
			// again rather than skipped.
			if (isNewSearch) {
				// If this is a new search and currentMatchedObject and match in viewContent is still present, then
				// the next object to check from is no longer the one we might expect.
				// Can happen if a change was done on the startObject after the match and before the find next.
				fullPage.setCurrentMatchedObjectGuid(null);
			}
			
			// A changed term, regexp flag or case flag skips the cache lookup and resets the
			// search state through updateSearch.
			boolean searchHasChanged = fullPage.searchHasChanged(searchTerm, isRegExp, matchCase);
			
			// Look for match in cache-list
			FindCacheResult findCacheResult = new FindCacheResult();
			if (!searchHasChanged) {
				findCacheResult = findInCache(viewList, fullPage, startObject, backwards);
			} else {
				fullPage.updateSearch(searchTerm, isRegExp, matchCase);
			}
			
			// On a cache miss the server search resumes at the first element with an unknown match
			// state. The cache is then read again from the original start.
			if (null == findCacheResult.findResults) {
				// If match not found on cache, fetch start to end and then continue from end to startposition
				if (findCacheResult.firstUnknown != null) {
					// We have found the startPosition in the cache-list
					startObject = findCacheResult.firstUnknown;
				}

				getManager().find(getGuid(), viewId, searchTerm, startObject,
						endObject, isRegExp, matchCase, fullPage, backwards);

				findCacheResult = findInCache(viewList, fullPage, startObject, backwards);
			}

			if (null != findCacheResult.findResults) {
				if (findCacheResult.findResults.getMatched()) {
					fullPage.setCurrentMatchedObjectGuid(findCacheResult.findResults.getGuid());
				}

				return findCacheResult.findResults;
			} else {
				// We might have an empty cache-list due to invalid startPosition if search is backwards and no
				// item is included
				if (backwards) {
					Guid returnGuid = null;
					if (null != fullPage.getLastComparedObjectGuid() && fullPage.getLastComparedObjectGuid().getObjectId().equals(viewList.get(0).getGuid().getObjectId())) {
						returnGuid = viewList.get(viewList.size()-1).getGuid();
					}

					return new FindResultImpl(false, true, returnGuid);
				} else {
					Guid returnGuid = null;
					if (null != fullPage.getLastComparedObjectGuid() && fullPage.getLastComparedObjectGuid().getObjectId().equals(viewList.get(viewList.size()-1).getGuid().getObjectId())) {
						returnGuid = viewList.get(0).getGuid();
					}

					return new FindResultImpl(false, true, returnGuid);
				}
			}
		} else {
			// The current view is empty, so no match can be done.
			return new FindResultImpl(false, false, null);
		}
	}

  /**
   * The start is found by object id, ignoring version. A start not in the view answers "no match,
   * not wrapped". If the start is the current match, the scan steps past it, wrapping to the other
   * end at either edge.
   */
  private FindCacheResult findInCache(List<ViewContentElement> viewList, ViewContent fullPage, Guid startObject, boolean backwards) {
  	FindCacheResult result = new FindCacheResult();
  	
	int i = 0;
	while (i < viewList.size() && !viewList.get(i).getGuid().getObjectId().equals(startObject.getObjectId())) {
		i++;
	}

	if (i == viewList.size()) {
		// No such startObject is in current viewHeading-list

		result.findResults = new FindResultImpl(false, false, null);

		return result;
	}

	if (startObject.equals(fullPage.getCurrentMatchedObjectGuid())) {
		// If expected startObject equals currentMatchedobject
		// continue to match the next in either direction
		if (!backwards) {
			if (viewList.size()-1 == i) {
				result.findResults = new FindResultImpl(false, true, viewList.get(0).getGuid());

				return result;
			}
			i++;
		} else {
			if (i == 0) {
				result.findResults = new FindResultImpl(false, true, viewList.get(viewList.size()-1).getGuid());

				return result;
			}
			i--;
		}
	}

	if (viewList.size() > i) {
		if (!backwards) {
			// Scans known states only. The scan stops at the first match, or at the first unknown
			// element, which is left for the server to search.
			while (i < viewList.size() && viewList.get(i).getIsMatch() != ViewContentElement.Match.unknown) {
				if (viewList.get(i).getIsMatch() == ViewContentElement.Match.match) {
					Guid returnGuid = viewList.get(i).getGuid();
					boolean matched = true;
					result.findResults = new FindResultImpl(matched, (i == viewList.size()), returnGuid);

					return result;
				}

				i++;
			}
		} else {
			// If a match is found, we want it to return current element as well in the next find-call, since that
			// search started before the change was done. If startobject has been modified,the new changes might
			// contain a match, so the search is required to be done.
			// We can assume that startobject is still in current view since the find() doesnt manage cases
			// where the startcontext is removed.
			while (i >= 0 && viewList.get(i).getIsMatch() != ViewContentElement.Match.unknown) {
				if (viewList.get(i).getIsMatch() == ViewContentElement.Match.match) {
					Guid returnGuid = viewList.get(i).getGuid();
					boolean matched = true;
					result.findResults = new FindResultImpl(matched, (i == -1), returnGuid);

					return result;
				}
				i--;
			}
		}

		// Running off either end gives "no match, wrapped" with the opposite end as the next
		// start.
		if (i == -1) {
			result.findResults = new FindResultImpl(false, true, viewList.get(viewList.size()-1).getGuid());

			return result;
		} else if (i == viewList.size()) {
			result.findResults = new FindResultImpl(false, true, viewList.get(0).getGuid());

			return result;
		}

		if (viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown) {
			// We have hit unknown in forward search, or backwards searched cross top of view
			result.firstUnknown = viewList.get(i).getGuid();
		}
	}

	return result;
  }
  
  private ViewContent getViewContent(Guid view) {
    ViewContent fullPage = viewContentList.get(view);
    if (null == fullPage) {
      fullPage = applyView(view);
      viewContentList.put(view, fullPage);
    }

    return fullPage;
  }

  public Guid getViewStart(Guid view) {
    ViewContent fullPage= getViewContent(view);
    if (null == fullPage || 0 == fullPage.getViewList().size()) {
      return null;
    }
    List<ViewContentElement> viewList = fullPage.getViewList();
    return viewList.get(0).getGuid();
  }

  public Guid getViewEnd(Guid view) {
    ViewContent fullPage= getViewContent(view);
    if (null == fullPage || 0 == fullPage.getViewList().size()) {
      return null;
    }
    List<ViewContentElement> viewList = fullPage.getViewList();
    return viewList.get(viewList.size() - 1).getGuid();
  }

  public int getRowCount(Guid view) {
    ViewContent fullPage = getViewContent(view);
    if (null == fullPage)
    	return 0;
    else
    	return fullPage.getRowCount();
  }

  public int getTableCount(Guid view)
  {
	  ViewContent fullPage = getViewContent(view);
	  if (null == fullPage)
		  return 0;
	  else
		  return fullPage.getTableCount();
  }
  
  public int getCellCount(Guid view)
  {
	  ViewContent fullPage = getViewContent(view);
	  if (null == fullPage)
		  return 0;
	  else
		  return fullPage.getCellCount();
  }
  
  public int getRequirementCount(Guid view)
  {
	  ViewContent fullPage = getViewContent(view);
	  if (null == fullPage)
		  return 0;
	  else
		  return fullPage.getRequirementCount();
  }
  
  

  private ViewContent applyView(Guid view) {
    return getManager().getViewContent(getGuid(), view);
  }

  public List<ViewDefinition> getViewGuids() {
  	return documentViews;
  }

  public void setPartial(boolean partial_) {
  	partial = partial_;
  }

  public boolean isPartial() {
  	return partial;
  }

	
	public void addView(ViewDefinition viewDefinition) {
		documentViews.add(viewDefinition);
	}

	public void setDefaultView(Guid viewGuid) {
		defaultView = viewGuid;
	}

	public Guid getDefaultView() {
		return defaultView;
	}

  public void setBaselineIndex(BaselineIndexType baselineIndex) {
    this.baselineIndex = baselineIndex;
  }

  public BaselineIndexType getBaselineIndex() {
    return baselineIndex;
  }

  /**
   * Invalidates every cached object of this document with the given sequence, except links.
   */
  public void invalidateAllInDoc(long ersSequence) {
    List<HierarchyObject> objectsInDoc = getManager().findIfCachedByDoc(getGuid());
    if (objectsInDoc != null && objectsInDoc.size() > 0) {
      Iterator<HierarchyObject> iterator = objectsInDoc.iterator();
      while (iterator.hasNext()) {
        HierarchyObject ho = iterator.next();
        if (!(ho instanceof LinkObjectImp)) {
          RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
          ro.invalidate(ersSequence);
        }
      }
    }
  }

  public Set<BaselineMetadata> getBaselineMetadata() {
    return baselineMetadata;
  }

  public void setBaselineMetadata(Set<BaselineMetadata> baselineMetadata) {
    this.baselineMetadata = baselineMetadata;
  }

/**
 * For a baselined document this returns the stored live Guid, which may be null; otherwise it
 * returns this document's own Guid.
 */
public Guid getLiveDocument() {
	if( getKind().getBaseType() == Kind.KindType.BASELINE)
		return liveDocument;
	else
		return this.getGuid();
}

public void setLiveDocument(Guid liveDocument) {
	this.liveDocument = liveDocument;
}

public boolean isBaselined() {
	return getKind().getBaseType() == Kind.KindType.BASELINE;
}

public boolean mayCreateDiscussions() {
	return mayCreateDiscussions;
}

public void setMayCreateDiscussions(boolean mayCreateDiscussions) {
	this.mayCreateDiscussions = mayCreateDiscussions;
}
}
