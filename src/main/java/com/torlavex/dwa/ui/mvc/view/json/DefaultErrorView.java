/*
 * Reports a Throwable from the model as one plain-text line written straight to the servlet
 * response with HTTP status 500; the supplied JSON writer is not used.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Default error view returns exception text in json wrapper. Used with exceptions returned that are not DWAExceptions
 * (that is.,just ordinary java exceptions)
 * 
 * 
 */
@Immutable
@ThreadSafe
public class DefaultErrorView extends JSONView 
{
	public DefaultErrorView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{

        // The model must carry a Throwable under EXCEPTION; its class and localized message are
        // the only details reported.
        Throwable throwable = (Throwable) model.get( "EXCEPTION" );
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // Class.toString adds a "class " prefix, so an IllegalStateException with message "bad"
        // prints ERROR: class[class java.lang.IllegalStateException] message[bad].
        response.getWriter().print("ERROR: class[" + throwable.getClass() + "] message[" + throwable.getLocalizedMessage() + "]");
        // Flushing commits the status and text to the client.
        response.flushBuffer(); 
	}

}
