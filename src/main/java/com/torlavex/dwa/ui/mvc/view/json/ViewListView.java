/*
 * Writes the list of selectable views as a JSON array, with one object per entry of the
 * VIEW_DEF_LIST model value, each holding the view's name and its GUID as a string. A final fixed
 * entry for the standard view is added after them.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ViewListView 
	extends JSONView 
	implements WebConstants.ViewListViewDefinition
{
	/**
	 * Name of the trailing entry; unlike the real views, its viewGuid is written as an empty
	 * string.
	 */
	private static final String STANDARD_VIEW_NAME = "Standard View";

	public ViewListView(
			final MessageSource messageSource, 
			final JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void renderMergedOutputModel(
			final JSONWriter jsonWriter, 
			final Map modelMap, 
			final HttpServletRequest request, 
			final HttpServletResponse response) 
		throws Exception
	{
		final List<DocumentViewDefinition> viewList =
			(List<DocumentViewDefinition>) modelMap.get("VIEW_DEF_LIST");
		
		jsonWriter.array();
		for (final DocumentViewDefinition view : viewList)
		{
			jsonWriter.object();
			jsonWriter.keyValue("viewName", view.getViewName());
			jsonWriter.keyValue("viewGuid", view.getViewGuid().toString());
			jsonWriter.endObject();
		}

		// This entry is added after the loop, so it is always last and the array is never empty;
		// two stored views give three entries, and an empty list gives only this one.
		jsonWriter.object();
		jsonWriter.keyValue("viewName", STANDARD_VIEW_NAME);
		jsonWriter.keyValue("viewGuid", "");
		jsonWriter.endObject();

		jsonWriter.endArray();
	}

}
