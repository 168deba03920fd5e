package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewDefinition used for objects.
 */
public class ViewDefinitionImpl implements ViewDefinition
{

	/**
	 * Name of the view.
	 */
	private String viewName;
	
	/**
	 * Guid of this view definition.
	 */
	private Guid viewDefinitionGuid;

	/**
	 * Visibility
	 */
	private String visibility;
	
	/**
	 * Is this view sorted.
	 */
	private boolean showSorted;

	/**
	 * Is the view filtered.
	 */
	private boolean showFiltered;

	/**
	 * Are graphics links shown.
	 */
	private boolean showGraphicsLinks;

	/**
	 * Is the view sorted according to settings.
	 */
	private boolean showSorted_Setting;

	/**
	 * Are DocExplorer links shown.
	 */
	private boolean showDocExplorerLinks;

	/**
	 * Is the view filtered according to settings.
	 */
	private boolean showFiltered_Setting;

	/**
	 * Are DocExplorer links shown according to settings.
	 */
	private boolean showDocExplorer_Settting;
	
	/**
	 * Is this views in the default view
	 */
	private boolean isDefault;

	/**
	 * Columns shown.
	 */
	private List<Column> columns;

	/**
	 * Should pictures be shown.
	 */
	private boolean showPictures;

	/**
	 * Should change bars be shown.
	 */
	private boolean showChangeBars;
	
	/**
	 * Show hierarchy levels.
	 */
	private int showLevel;
	
	/**
	 * Outline numbers.
	 */
	private boolean showOutlining;
	
	/**
	 * Show documents as graphics.
	 */
	private boolean showGraphicsMode;

	/**
	 * Table of compresesd nodes for modules.
	 */
	private List<Guid> compressedNodes;
	
	/**
	 * Defaults: public visibility, change bars and pictures shown, show level 0, no compressed
	 * nodes and an empty column list.
	 */
	public ViewDefinitionImpl() 
	{
		viewName = "";
		viewDefinitionGuid = null;
		visibility = "public";
		showSorted_Setting = false;
		showDocExplorerLinks = false;
		showFiltered_Setting = false;
		showDocExplorer_Settting = false;
		showSorted = false;
		showFiltered = false;
		showGraphicsLinks = false;
		// The setters are used here so the defaults go through the same path as later changes.
		setShowChangeBars(true);
		setShowOutlining(false);
		setShowGraphicsMode(false);
		setShowPictures(true);
		isDefault = false;
		setShowLevel(0);
		// Stays null, not empty, until setCompressedNodes is called, so callers of
		// getCompressedNodes must allow for null.
		compressedNodes = null;
		columns = new ArrayList<Column>();
	}
	
	/**
	 * Get the view definition Guid.
	 */
	public Guid getGuid() 
	{
		return viewDefinitionGuid;
	}

	/**
	 * Get the view name. 
	 */
	public String getViewName() 
	{
		return this.viewName;
	}

	/**
	 * Get the visibility of this view.
	 * 
	 * @return The visibility, by default public.
	 */
	public String getVisibility() 
	{
		return visibility;
	}

	/**
	 * Is this the default view for this user.
	 * 
	 * @return True if this is the default view.
	 */
	public boolean isDefault() 
	{
		return isDefault;
	}

	/**
	 * Should DOcExplorer links be shown.
	 * @return Whether DocExplorer links should be shown.
	 */
	public boolean showDocExplorerLinks() 
	{
		return this.showDocExplorerLinks;
	}
	
	/**
	 * Should DocExplorer links be shown according to settings.
	 */
	public boolean showDocExplorer_Settting() 
	{
		return showDocExplorer_Settting;
	}

	/**
	 * Should view be filtered
	 * 
	 * @return True, should view be filtered
	 */
	public boolean showFiltered() 
	{
		return this.showFiltered;
	}

	/**
	 * Should view be fitered according to settings
	 * 
	 * @return True, should view be filtered
	 */
	public boolean showFiltered_Setting() 
	{
		return this.showFiltered_Setting;
	}

	/**
	 * Should graphics links be shown.
	 * 
	 * @return True, should be shown
	 */
	public boolean showGraphicsLinks() 
	{
		return this.showGraphicsLinks;
	}
	
	/**
	 * Should view be be sorted.
	 * 
	 * @return Should view be sorted.
	 */
	public boolean showSorted() 
	{
		return this.showSorted;
	}

	/**
	 * Should view be sorted according to settings.
	 * 
	 * @return Should view be sorted
	 */
	public boolean showSorted_Setting() 
	{
		return this.showSorted_Setting;
	}

	/**
	 * Collection of columns.
	 * 
	 * @return The columns shown.
	 */
	public List<Column> getColumns() 
	{
		// The live list is returned, so columns can also be added through it without going through
		// add.
		return columns;
	}

	// -- implementation ----------------------------------------------------

	/**
	 * Set the view definition Guid.
	 * 
	 * @param viewGuid_
	 *            The Guid for the view definition.
	 */
	public void setViewDefinition(Guid viewGuid_) 
	{
		this.viewDefinitionGuid = viewGuid_;
	}

	/**
	 * Set the view name.
	 * 
	 * @param viewName_
	 *            The name of the view.
	 */
	public void setViewName(String viewName_) 
	{
		this.viewName = viewName_;
	}

	/**
	 * Set visibility.
	 * 
	 * @param visibility_
	 *            By default public.
	 */
	public void setVisibility(String visibility_) 
	{
		this.visibility = visibility_;
	}

	/**
	 * Set whether this is the default view for the user using this view
	 * 
	 * @param isDefault_
	 *            Whether this is the default view for the user using this view.
	 */
	public void setDefault(boolean isDefault_) 
	{
		this.isDefault = isDefault_;
	}

	/**
	 * Set whether this view has the docExplorer field populated.
	 * 
	 * @param showExplorerLinks_
	 *            True, the view has the docExplorer field populated.
	 */
	public void setShowDocExplorerLinks(boolean showExplorerLinks_) 
	{
		this.showDocExplorerLinks = showExplorerLinks_;
	}

	/**
	 * Set whether this view can have the docExplorer field populated.
	 * 
	 * @param showExplorer_
	 *            True, the view has the docExplorer field populated.
	 */
	public void setShowDocExplorer_Settting(boolean showExplorer_) 
	{
		this.showDocExplorer_Settting = showExplorer_;
	}

	/**
	 * Set whether this view is filtered.
	 * 
	 * @param isFiltered_
	 *            True, is filtered.
	 */
	public void setShowFiltered(boolean isFiltered_) 
	{
		this.showFiltered = isFiltered_;
	}

	/**
	 * Set if this view should be filtered according to settings.
	 * 
	 * @param isFiltered_
	 *            Set whether this view is filtered according to settings.
	 */
	public void setShowFiltered_Setting(boolean isFiltered_) 
	{
		this.showFiltered_Setting = isFiltered_;
	}

	/**
	 * Set whether this view has graphics links.
	 * 
	 * @param showLinks_
	 *            True, view has graphics links.
	 */
	public void setShowGraphicsLinks(boolean showLinks_) 
	{
		this.showGraphicsLinks = showLinks_;
	}

	/**
	 * Set if the view should be sorted.
	 * 
	 * @param showSorted_
	 *            True. sort the view
	 */
	public void setShowSorted(boolean showSorted_) 
	{
		this.showSorted = showSorted_;
	}

	/**
	 * Set whether this view is sorted according to settings.
	 * 
	 * @param showSorted_
	 *            True, sort the view.
	 */
	public void setShowSorted_Setting(boolean showSorted_) 
	{
		this.showSorted_Setting = showSorted_;
	}

	/**
	 * Add column.
	 * 
	 * @param col
	 *            Column to add.
	 */
	public void add(Column col) 
	{
		// Only main columns are looked at, and only when their title is empty.
		if (col.isMainColumn())
			if (col.getTitle().equals(""))
				((ColumnImpl) col).setTitle("");
		// Columns are kept in the order they are added, and duplicates are not checked.
		columns.add(col);
	}

	public void setShowPictures(boolean showPictures) 
	{
		this.showPictures = showPictures;
	}

	public boolean isShowPictures() 
	{
		return showPictures;
	}

	public void setShowChangeBars(boolean showChangeBars) 
	{
		this.showChangeBars = showChangeBars;
	}

	public boolean isShowChangeBars() 
	{
		return showChangeBars;
	}
	
	public void setShowLevel(int showLevel) 
	{
		this.showLevel = showLevel;
	}

	public int getShowLevel() 
	{
		return showLevel;
	}

	public void setShowOutlining(boolean showOutlining) 
	{
		this.showOutlining = showOutlining;
	}

	public boolean isShowOutlining() 
	{
		return showOutlining;
	}

	public void setShowGraphicsMode(boolean showGraphicsMode) 
	{
		this.showGraphicsMode = showGraphicsMode;
	}

	public boolean isShowGraphicsMode() 
	{
		return showGraphicsMode;
	}

	public void setCompressedNodes(List<Guid> compressedNodes) 
	{
		// The list is stored as given, with no copy, so later changes by the caller show up here.
		this.compressedNodes = compressedNodes;
	}

	public List<Guid> getCompressedNodes() 
	{
		return compressedNodes;
	}
}
