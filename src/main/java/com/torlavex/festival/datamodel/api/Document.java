/*
 * Contract for a document read through views. Content is paged per view definition, and row,
 * table, cell and requirement counts are given per view. Text can be searched forward or backward
 * between two objects. A baseline index and baseline metadata mark which version of the document
 * is shown.
 */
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
	 * A page is addressed by a starting row number and a page size, and the overload below also
	 * takes the guid of the top row.
	 */
	public PageContent getPage(Guid viewDefinitionGuid, int rowNumber, int pageSize);

	public PageContent getPage(Guid viewDefinitionGuid, Guid topRowGuid, int rowNumber, int pageSize);

	public int getRowCount(Guid viewGuid);

	public int getTableCount(Guid viewGuid);
	
	public int getCellCount(Guid viewGuid);
	
	public int getRequirementCount(Guid viewGuid);

	public List<ViewDefinition> getViewGuids();

	public Guid getDefaultView();

	public ViewDefinition getView(Guid viewGuid);

	public ViewHeadingContent getViewHeadings(Guid viewDefinitionGuid);

	public ViewContentElement getRowHeadingViewContentElement(Guid viewDefinitionGuid, Guid hierarchyObjectGuid);

	public void addView(ViewDefinition viewDefinition);

	public boolean isPartial();

	public void setDefaultView(Guid viewGuid);

	/**
	 * Sets the value isPartial returns.
	 */
	public void setPartial(boolean partial);

	/**
	 * Searches the view forward from startObject; findPrevious takes
	 * the same options and searches backward.
	 */
	public FindResult findNext(Guid viewId, String searchTerm,
			Guid startObject, Guid endObject, boolean isRegExp, boolean matchCase,
			boolean isNewSearch);

	public FindResult findPrevious(Guid viewId,
			String searchTerm, Guid startObject, Guid endObject, boolean isRegExp,
			boolean matchCase, boolean isNewSearch);

	/**
	 * getViewStart and getViewEnd return guids, the same type that findNext and findPrevious take
	 * as startObject and endObject.
	 */
	public Guid getViewStart(Guid viewGuid);

	public Guid getViewEnd(Guid viewGuid);
	
	public void setBaselineIndex(BaselineIndexType baselineIndex);
	
	public BaselineIndexType getBaselineIndex();
	
	public Set<BaselineMetadata> getBaselineMetadata();
	
	public void setBaselineMetadata(Set<BaselineMetadata> baselineMetadata);
	
	public void invalidateAllInDoc(long timestamp);
	
	public Guid getLiveDocument();
	
	public boolean isBaselined();
	
	public void setMayCreateDiscussions(boolean mayCreateDiscussions);
	
	public boolean mayCreateDiscussions();
}
