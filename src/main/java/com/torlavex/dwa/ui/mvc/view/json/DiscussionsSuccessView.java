/*
 * Confirms a successful discussion operation with a JSON object holding the discussion's object id
 * and a success flag set to the string "true".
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
 * View renders success of a Discussions-service in JSON format.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class DiscussionsSuccessView extends JSONView implements WebConstants.DiscussionsSuccessViewDefinition 
{
	public DiscussionsSuccessView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
        // DISCUSSION_GUID must be present. A null guid fails on getObjectId before the
        // discussionId key is written.
        Guid discussionGuid = ( Guid ) model.get( "DISCUSSION_GUID" );
        
		// render result document as JSON
		jsonWriter.object();
		jsonWriter.key( "discussionId" ).value( discussionGuid.getObjectId() );
		// The string "true" matches the flag written by DiscussionAddView, while ErrorView writes
		// the string "false".
		jsonWriter.key( "success" ).value( "true" );	
		jsonWriter.endObject();
	}

}
