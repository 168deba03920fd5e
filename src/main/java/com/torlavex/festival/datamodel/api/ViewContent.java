package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * Content of a view as a flat element list, plus the state of the current text search over it.
 */
public interface ViewContent
{

	/**
	 * Get the number of row elements
	 * @return int return the number of row elements
	 */
	int getRowCount();

	/**
	 * Get the number of tables
	 * @return int return the number of tables
	 */
	int getTableCount();

	/**
	 * Get the number of cells
	 * @return int return the number of cells
	 */
	int getCellCount();

	/**
	 * Get the number of matched objects found while executing a search
	 * @return int return the number of search results found
	 */
	int getRequirementCount();

	/**
	 * Get the view list
	 * @return List<ViewContentElement> return a reference to the view list
	 */
	List<ViewContentElement> getViewList();

	/**
	 * Looks up a single element of the view by its guid.
	 */
	ViewContentElement getViewContentElement(Guid guid);

	/**
	 * The heading elements of the view, separate from the full view list.
	 */
	List<ViewContentElement> getHeadingList();

	/**
	 * Check if the content displayed needs to be redrawn
	 * @param searchTerm the search text used
	 * @param isRegExp the search text is a regular expression
	 * @param matchCase the search is case-sensitive
	 * @return boolean true if the matched contents can change and needs to be redrawn
	 */
	boolean searchHasChanged(String searchTerm, boolean isRegExp, boolean matchCase);

	/**
	 * Records the search text and options; searchHasChanged compares its arguments with them to
	 * decide on a redraw.
	 */
	void updateSearch(String searchTerm, boolean isRegExp, boolean matchCase);

	/**
	 *
	 * @return Guid Returns the Guid of the object last compared in Single View
	 */
	Guid getLastComparedObjectGuid();

	/**
	 *
	 * @param guid sets the guid of the last compared object in Single View to this value
	 */
	void setLastComparedObjectGuid(Guid guid);

	/**
	 *
	 * @param guid set the guid for the current matched object
	 */
	void setCurrentMatchedObjectGuid(Guid guid);

	/**
	 * return the guid of the current matched object
	 */
	Guid getCurrentMatchedObjectGuid();

}
