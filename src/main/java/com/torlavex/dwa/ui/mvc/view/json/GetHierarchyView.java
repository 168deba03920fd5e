package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * View renders the outline of a document in JSON format: the headings of the view in document order, each with
 * its guid, level, paragraph number and text, and the number of headings at each reported level.
 * The controller leaves the headings out when they could not be read; then only an empty heading list is written.
 */
@Immutable
@ThreadSafe
public class GetHierarchyView extends JSONView implements WebConstants.GetHierarchyViewDefinition
{
	public GetHierarchyView( MessageSource messageSource, JSONWriter.Mode viewMode )
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
	{
		List<HeadingDefinition> headings = (List<HeadingDefinition>) model.get( "VIEW_HEADINGS" );

		jsonWriter.object();
		if( headings != null )
		{
			// outline and maxReportedLevel are written only when headings exist. In that case
			// MAX_REPORTED_LEVEL is unboxed and must be present in the model.
			jsonWriter.keyValue( "outline", (String) model.get( "VIEW_OUTLINE" ) );
			jsonWriter.keyValue( "maxReportedLevel", ((Integer) model.get( "MAX_REPORTED_LEVEL" )).intValue() );
		}
		jsonWriter.key( "headings" );
		jsonWriter.array();
		if( headings != null )
		{
			for( HeadingDefinition heading : headings )
			{
				jsonWriter.object();
				// Every heading must have a guid, because getObjectId is called on it without a
				// check.
				jsonWriter.keyValue( "guid", heading.getGuid().getObjectId() );
				jsonWriter.keyValue( "level", heading.getLevel() );
				jsonWriter.keyValue( "paragraphNumber", heading.getParagraphNumber() );
				jsonWriter.keyValue( "text", heading.getHeaderText() );
				jsonWriter.endObject();
			}
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
	}
}
