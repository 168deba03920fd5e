package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Empty view is used when response fulfils success of invocation but needs to render no data. 
 * This is used when the method call simply returns VOID.
 * 
 * 
 */
@Immutable
@ThreadSafe
public final class EmptyView extends JSONView implements WebConstants.EmptyViewDefinition 
{
	public EmptyView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Writes an empty JSON array, so callers always get a parseable body even when there is no
		// data.
		jsonWriter.array();
		jsonWriter.endArray();
	}

}
