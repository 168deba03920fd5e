package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.data.PageContent;
import com.torlavex.festival.datamodel.impl.data.ViewHeadingContent;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;
import java.util.Set;

public interface Document extends ContainerObject
{
	/**
	 * Reads one page of rows from the given view, starting at rowNumber and holding at most
	 * pageSize rows.
	 */
	public PageContent getPage(Guid viewDefinitionGuid, int rowNumber, int pageSize);

	/**
	 * Variant that also takes topRowGuid, an object that anchors the top row of the page.
	 */
	public PageContent getPage(Guid viewDefinitionGuid, Guid topRowGuid, int rowNumber, int pageSize);

	public int getRowCount(Guid viewGuid);

	public int getTableCount(Guid viewGuid);
	
	public int getCellCount(Guid viewGuid);
	
	public int getRequirementCount(Guid viewGuid);

	public List<ViewDefinition> getViewGuids();

	public Guid getDefaultView();

	public ViewDefinition getView(Guid viewGuid);

	public ViewHeadingContent getViewHeadings(Guid viewDefinitionGuid);

	public ViewContentElement getRowHeadingViewContentElement(Guid hierarchyObjectGuid, Guid viewDefinitionGuid);

	public void addView(ViewDefinition viewDefinition);

	public boolean isPartial();

	public void setDefaultView(Guid viewGuid);

	/**
	 * The parameter name says "baselined", but the value it sets is the one isPartial returns.
	 */
	public void setPartial(boolean baselined);

	/**
	 * Searches forward from startObject, optionally limited to one view column; findPrevious takes
	 * the same options and searches backward.
	 */
	public FindResult findNext(Guid startObject, String stringToFind,
			Guid view, Guid column, boolean matchCase, boolean matchEntireString,
			boolean searchDocAndViewOrderings);

	public FindResult findPrevious(Guid startObject,
			String stringToFind, Guid view, Guid column, boolean matchCase,
			boolean matchEntireString, boolean searchDocAndViewOrderings);

	public Guid getViewStart(Guid viewGuid);

	public Guid getViewEnd(Guid viewGuid);
	
	public void setBaselineIndex(BaselineIndexType baselineIndex);
	
	public BaselineIndexType getBaselineIndex();
	
	public Set<BaselineMetadata> getBaselineMetadata();
	
	public void setBaselineMetadata(Set<BaselineMetadata> baselineMetadata);
	
	public void invalidateAllInDoc(long timestamp);
	
	/**
	 * For a baselined document, the guid of the live document it was taken from.
	 */
	public Guid getLiveDocument();
	
	public boolean isBaselined();
	
	public void setMayCreateDiscussions(boolean mayCreateDiscussions);
	
	public boolean mayCreateDiscussions();
}
