/*
 * Reports a failed discussion operation as a JSON object that names the discussion and then adds
 * the failure fields from the inherited ErrorView helpers. Those fields come from an exception
 * when the model has one, and from a DWA error message otherwise.
 */
package com.torlavex.dwa.ui.mvc.view.json;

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
 * View renders failure of a Discussions-service in JSON format.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class DiscussionsErrorView extends ErrorView implements WebConstants.DiscussionsErrorViewDefinition
{
	public DiscussionsErrorView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(	JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Guid discussionGuid =			(Guid) model.get( "DISCUSSION_GUID" );
		Object exception = 						model.get( "EXCEPTION" );
		
		// render result document as JSON
		jsonWriter.object();
		// DISCUSSION_GUID must be present; its id is written first so the client can tell which
		// discussion failed.
		jsonWriter.key( "discussionId" ).value( discussionGuid.getObjectId() );
		// An exception takes priority, and writeFailure may rethrow it when it cannot be reported.
		if ( null  != exception ) {
			writeFailure( jsonWriter, (Exception) exception );
		}
		else {
			// Without an exception, the model must hold DWA_ERROR_MESSAGE. Its enum name is both
			// the message key and the lookup key for the description.
			WebConstants.DwaErrorMessage dwaErrorMessage = 			(WebConstants.DwaErrorMessage) model.get( "DWA_ERROR_MESSAGE" );
			String dwaErrorDescription =				getMessageSource().getMessage( dwaErrorMessage.name() );
			// The looked-up description goes out as logMsg. The empty argument array means no
			// msgArgs key is written.
			writeFailure( jsonWriter, dwaErrorMessage, 	dwaErrorDescription, new Object[0] );
		}
		jsonWriter.endObject();
	}
}
