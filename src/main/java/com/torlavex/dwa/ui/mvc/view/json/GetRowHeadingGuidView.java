/*
 * Writes a JSON object holding the object id of a row's heading under "headingGuid", taken from
 * the model's HEADING_GUID entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * View renders GetRowHeadingGuid in JSON format.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class GetRowHeadingGuidView extends JSONView implements WebConstants.GetRowHeadingGuidViewDefinition 
{
	public GetRowHeadingGuidView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception 
	{
		Guid headingGuid = (Guid) model.get( "HEADING_GUID" );

		jsonWriter.object();
		// Without a heading the key is omitted and the result is an empty object, so clients must
		// test for the key rather than for a null value.
		if( headingGuid != null ) 
		{
		    jsonWriter.key( "headingGuid" );
		    jsonWriter.value( headingGuid.getObjectId() );
		}
		jsonWriter.endObject();
	}
}
