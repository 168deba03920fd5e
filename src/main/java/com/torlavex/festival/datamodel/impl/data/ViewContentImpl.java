package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the flat list of elements of a view, an index from Guid to element, the headings, the
 * counters and the state of the current search.
 */
public class ViewContentImpl implements ViewContent	
{
	private int cellCount;
	private int rowCount;
	private int tableCount;
	private int requirementCount;

	/**
	 * The last search request, kept so searchHasChanged can tell a repeated search from a new one.
	 */
	private static class SearchParameters 
	{
		private String searchTerm;
		private boolean isRegExp;
		private boolean matchCase;
		
		public SearchParameters(String searchTerm_,boolean isRegExp_,boolean matchCase_)
		{
			searchTerm = searchTerm_;
			isRegExp = isRegExp_;
			matchCase = matchCase_;
		}
		public String getSearchTerm() 
		{
			return searchTerm;
		}
		public boolean getIsREgExp() 
		{
			return isRegExp;
		}
		public boolean getMatchCase() 
		{
			return matchCase;
		}
		/**
		 * Overload taking the three values, not an Object, so it is not Object.equals; a null
		 * stored term makes it throw.
		 */
		public boolean equals(String searchTerm_,boolean isRegExp_,boolean matchCase_)
		{
			return (searchTerm.equals(searchTerm_) && isRegExp==isRegExp_ && matchCase==matchCase_);
		}
	}


	/**
	 * List of all ViewContentElements.
	 */
	private ArrayList<ViewContentElement> viewList;

	/**
	 * List of the elements registered as headings.
	 */
	private ArrayList<ViewContentElement> headingList;

	/**
	 * Mapping from Guids to the corresponding ViewContentElements.
	 */
	private Map<Guid,ViewContentElementImpl> map;
	
	private SearchParameters searchDefinition;
	private Guid lastComparedObjectGuid;
	private Guid currentMatchedObjectGuid;
	
	public ViewContentImpl()	
	{
		// The sizes are only starting capacities; the lists and map grow as needed.
		viewList = new ArrayList<ViewContentElement>(500);
		headingList = new ArrayList<ViewContentElement>(50);
		map = new HashMap<Guid,ViewContentElementImpl>(500);
		searchDefinition = null;
	}
	
	public int getCellCount() 
	{
		return cellCount;
	}
	
	public int getRequirementCount() 
	{
		return requirementCount;
	}
	
	public int getRowCount() 
	{
		return rowCount;
	}
	
	public int getTableCount() 
	{
		return tableCount;
	}
	
	/** 
	 * Set the cell count attribute.
	 */
	public void setCellCount(int count) 
	{
		cellCount = count;
	}
	
	/**
	 * Set the requiremnet count attribute. 
	 */
	public void setRequirementCount(int count) 
	{
		requirementCount = count;
	}
	
	/**
	 * Set the row count attribute.
	 */
	public void setRowCount(int count) 
	{
		rowCount = count;
	}
	
	/**
	 * Set the table count attribte
	 */
	public void setTableCount(int count) 
	{
		tableCount = count;
	}

	/**
	 * Add an Element to the view content
	 * @param element Element to be added.
	 * @param currentHeading Corresponding heading. Can be null if element has no corresponding heading. 
	 */
	public void add(ViewContentElementImpl element, ViewContentElementImpl currentHeading) 
	{
		// The list keeps every add, even a repeated Guid, while the map keeps only the last
		// element added for that Guid.
		viewList.add(element);
		map.put(element.getGuid(),element);
		// A null heading is allowed and is passed on unchanged.
		element.setRelevantHeading(currentHeading);
	}
	
	/**
	 * Get the ViewContent element with the specified Guid.
	 * @param guid The required Guid
	 * @return The corresponding ViewContentElement.
	 */
	public ViewContentElement getViewContentElement(Guid guid) 
	{
		return map.get(guid);
	}

	/**
	 * Store heading information on the element with the given Guid and add it to the heading list.
	 * Unknown Guids are ignored.
	 */
	public void setHeadingInfo(Guid obj, String text, String paraNum, UserPermissions permissions, int level) 
	{
		// Only elements already given to add can become headings; calling this twice for one Guid
		// puts it in the heading list twice.
		ViewContentElementImpl vcei = map.get(obj);
		if (vcei!=null)
		{
			vcei.setHeaderText(text);
			vcei.setParaNum(paraNum);
			vcei.setPermissions(permissions);
			vcei.setLevel(level);
			headingList.add(vcei);
		}
	}
	
	/**
	 * Get view content list.
	 */
	public List<ViewContentElement> getViewList() 
	{
		// The live list is returned, so changes made by the caller show up in this content.
		return viewList;
	}

	/**
	 * Get the heading list.
	 */
	public List<ViewContentElement> getHeadingList() 
	{
		return headingList;
	}
	
	/**
	 * Test whether a new search must be initiated
	 * @param searchTerm_ Regular expression or text to be searched idfor.
	 * @param isRegExp_ Regular expression.
	 * @param matchCase_ Whether case matters. 
	 * @return True if a new search must be initiated.
	 */
	public boolean searchHasChanged(String searchTerm_, boolean isRegExp_,boolean matchCase_) 
	{
		// True before the first search, and whenever the term, the regular expression flag or the
		// case flag differs.
		return (null == searchDefinition ||!searchDefinition.equals(searchTerm_,isRegExp_,matchCase_));
	}

	/**
	 * Start a new search and reset the match state of all elements.
	 */
	public void updateSearch(String searchTerm_, boolean isRegExp_,boolean matchCase_) 
	{
		searchDefinition = new SearchParameters(searchTerm_,isRegExp_,matchCase_);
		// The old compare position is dropped so the new search starts fresh, and every element is
		// marked unknown until it is tested again.
		lastComparedObjectGuid = null;
		for (ViewContentElement element : viewList)
		{
			element.setIsMatch(ViewContentElement.Match.unknown);;
		}
	}

	/**
	 * Getter.
	 * @return The lastComparedObjectGuid.
	 */
	public Guid getLastComparedObjectGuid() 
	{
		return lastComparedObjectGuid;
	}

	/**
	 * Setter.
	 * @param lastComparedObjectGuid_ The lastComparedObjectGuid to set.
	 */
	public void setLastComparedObjectGuid(Guid lastComparedObjectGuid_) 
	{
		lastComparedObjectGuid = lastComparedObjectGuid_;
	}

	/**
	 * Setter.
	 * @param currentMatchedObjectGuid The currentMatchedObjectGuid to set.
	 */
	public void setCurrentMatchedObjectGuid(Guid currentMatchedObjectGuid) 
	{
		this.currentMatchedObjectGuid = currentMatchedObjectGuid;
	}

	/**
	 * Getter.
	 * @return The currentMatchedObjectGuid.
	 */
	public Guid getCurrentMatchedObjectGuid() 
	{
		return currentMatchedObjectGuid;
	}
}
