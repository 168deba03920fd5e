package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * Stored settings of a view: name, visibility, flags, columns and compressed nodes.
 */
public interface ViewDefinition
{
	/**
	 * Default title of the main column; a blank string rather than null.
	 */
	final String MAIN_COLUMN_DEFAULT_TITLE = "";

	String getViewName();

	Guid getGuid();

	String getVisibility();

	boolean showSorted();
	boolean showFiltered();
	boolean showGraphicsLinks();
	/**
	 * The *_Setting forms sit beside showSorted and showFiltered as distinct values.
	 */
	boolean showSorted_Setting();
	boolean showDocExplorerLinks();
	boolean showFiltered_Setting();
	boolean showDocExplorer_Settting();

	boolean isDefault();

	List<Column> getColumns();

	public void add(final Column column);

	/**
	 * Guids of nodes shown compressed in this view.
	 */
	List<Guid> getCompressedNodes();
	
	boolean isShowGraphicsMode();
	
	boolean isShowOutlining();
	
	// Return All levels as zero
	int getShowLevel();
	
	boolean isShowChangeBars();
	
	boolean isShowPictures();

}
