package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Super class for the DWA JSON views.
 *
 */
@Immutable
@ThreadSafe
public abstract class DWAJSONView extends JSONView
{

	/*****************************************************************************************
	 *                   Constants 
	 *****************************************************************************************/
	/**
	 * String representing the main attribute.
	 */
	protected static final String MAIN_ATTRIBUTE = "mainAttribute";

	/**
	 *The title on the baseline sub view overlay 
	 */
	protected static final String BASELINE_SUMMARY_TITLE = "baselineSummaryTitle";
	
	/**
	 * The name of the baseline
	 */
	protected static final String BASELINE_NAME = "baselineName";
	
	/**
	 * The baseline summary to display 
	 */
	protected static final String BASELINE_SUMMARY = "BASELINE_SUMMARY";
	
	/**
	 * The type of the module
	 */
	protected static final String MODULE_TYPE = "moduleType";
	
	/**
	 * The object parents defining the default route to the object
	 */
	protected static final String PARENT_GUID = "parent";

	/**
	 * The key flagging a deleted item.
	 */
	protected static final String DELETED = "deleted";
	
	/**
	 * The key holding a guid.
	 */
	protected static final String GUID = "guid";
	
	/**
	 * The name of the standard view.
	 */
	protected static final String STR_STANDARD_VIEW_NAME = "Standard view";
	
	/**
	 * This constant represents the comma used to delimit text items for enumerations
	 */
	protected static final String ENUMERATION_DELIMITER = ",";
	
	/**
	 * The heading for blank cells on the change column.
	 */
	protected static final String BLANK_CELL_HEADING = "  ";
	

	/**
	 * This constructor passes the message source and view mode to the super class.
	 */
	public DWAJSONView (MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}
	
} // End class DWAJSONView
