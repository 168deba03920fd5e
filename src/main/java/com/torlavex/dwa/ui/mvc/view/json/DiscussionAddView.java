/*
 * Answers a successful discussion creation with one JSON object. The object holds the owning
 * document's guid, the new discussion's object id, the permissions string from the model and a
 * success flag.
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
 * View renders Guids of new Discussion in JSON format, error message on failure.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class DiscussionAddView extends JSONView implements WebConstants.DiscussionAddViewDefinition 
{
	public DiscussionAddView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
        Guid documentGuid = ( Guid ) model.get( "DOCUMENT_GUID" );
        Guid discussionGuid = ( Guid ) model.get( "DISCUSSION_GUID" );
        String permissions = ( String ) model.get( "PERMISSIONS" );
        	
        // A missing document guid becomes an empty string rather than dropping the key, so clients
        // always find documentId.
        String documentId = (null != documentGuid ? documentGuid.toString() : "");
        
		// render result document as JSON
		jsonWriter.object();
		// The "documentId" key carries the document guid.
		jsonWriter.key( "documentId" ).value( documentId );
		// Unlike the document guid, DISCUSSION_GUID must be present. A null here fails after the
		// object has been opened.
		jsonWriter.key( "discussionId" ).value( discussionGuid.getObjectId() );
		jsonWriter.key( "permissions" ).value( permissions );
		// The flag is written as the string "true", not as a JSON boolean.
		jsonWriter.key( "success" ).value( "true" );
		jsonWriter.endObject();
	}

}
