/*
 * Turns a failure into JSON fields: a "success" flag of "false" and a "failureReason" object with
 * a message key, optional message arguments and a log message. renderMergedOutputModel picks the
 * failure source from the model's REASON entry. The writeFailure overloads can also be used by
 * subclasses inside an object they have already opened. The exception overload unwraps internal
 * and transaction exceptions to reach a reportable cause, and rethrows what it cannot report.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionSystemException;

/**
 * View renders failure of an invoked method in JSON format. Information is rendered whether the invocation was
 * successful or in case of failure a failureReason.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class ErrorView extends DWAJSONView implements WebConstants.ErrorViewDefinition
{
	public ErrorView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		jsonWriter.object();
    	
    	// REASON must be present; a null value reaches the last branch and fails on getClass.
    	Object reason = model.get( "REASON" );
    	if( reason instanceof WebConstants.DwaErrorMessage ) 
    	{
    		// render result document as JSON as failure
    		writeFailure( jsonWriter, (WebConstants.DwaErrorMessage) reason );
    	} else if( reason instanceof Exception ) 
    	{
    		// render result document as JSON as failure
    		writeFailure( jsonWriter, (( Exception ) reason) );
    	}
    	else
    	{
    		// can not handle it here
    		LogSystem.error( ErrorView.class, "Error REASON of unsupported type <{0}> found in model.", new Object[]{ reason.getClass().getName() } );
    		// An unexpected REASON type is logged and reported as MVC_ERROR, so the client still
    		// receives a failure object.
    		writeFailure( jsonWriter, WebConstants.DwaErrorMessage.MVC_ERROR );
    	}
    	
    	jsonWriter.endObject();
	}
	
    /**
     * Build a failure JSON string.
     */
    protected void writeFailure( JSONWriter jsonWriter, 
    		WebConstants.DwaErrorMessage dwaErrorMessage,
    		Object... msgArgs ) throws JSONException
	{
		// Delegates with an empty log message, so only the key and arguments describe the error.
		writeFailure( jsonWriter, 
				dwaErrorMessage, 
				"",
				msgArgs );
	}
    
    /**
     * Build a failure JSON string.
     */
    protected void writeFailure( JSONWriter jsonWriter, 
    		GlobalisationKey failureReason, 
    		String logMsg,
			Object... msgArgs ) throws JSONException 
    {
        // The caller must already have opened a JSON object; these keys are added to it.
        jsonWriter.key("success").value("false");
        jsonWriter.key("failureReason");
        jsonWriter.object();
        jsonWriter.key("msgKey").value(failureReason.name());
        // The msgArgs key is left out when the arguments are null or empty. Each argument must be
        // non-null, since toString is called on it.
        if (msgArgs != null && msgArgs.length > 0) {
        	jsonWriter.key("msgArgs");
        	jsonWriter.array();
        	for (Object msgArg : msgArgs) {
        		jsonWriter.value(msgArg.toString());
        	}
        	jsonWriter.endArray();
        }
        
        // With no arguments and an empty log message, the fields written are
        // "success":"false","failureReason":{"msgKey":"MVC_ERROR","logMsg":""} for the MVC_ERROR
        // key.
        jsonWriter.key("logMsg").value( logMsg );
        jsonWriter.endObject();
    }
    
    /**
     * Render appropriate error information according to exception content.
     * @param jsonWriter
     * @param exception
     * @throws Exception
     */
    protected void writeFailure( JSONWriter jsonWriter, Exception exception ) throws Exception
    {
    	// When an InternalException has an Exception as its cause, rendering recurses into that
    	// cause, so a wrapped error is reported in its own terms. Only an InternalException
    	// without such a cause reports its own key and message.
    	if ( exception instanceof InternalException )
		{
			// Could contain chained exceptions, let's unwrap them to get remote errors
			Throwable cause = exception.getCause();
			if ( null != cause  && cause instanceof Exception )
			{
				// Recurse
				writeFailure( jsonWriter, (Exception) cause );
			}
			else
			{
				// The exception message becomes logMsg, and no msgArgs are written.
				writeFailure( jsonWriter, 
						((InternalException) exception).getGlobalisationKey(),
						exception.getMessage() );
			}
		}
		else if ( (exception instanceof UncheckedException) &&
				  !((UncheckedException)exception).getGlobalisationKey().name().equals( "FAILED_LOGIN" ))
		{
			// Other unchecked exceptions report their own key and message. One keyed FAILED_LOGIN
			// skips this branch and is left to the checks below.
			writeFailure( jsonWriter, 
					((UncheckedException) exception).getGlobalisationKey(),  
					exception.getMessage() );
		}
		else if ( exception instanceof TransactionSystemException ) 
        {
            TransactionSystemException tsxException = ( TransactionSystemException ) exception;
            // Spring returns the root cause, or the exception itself when it has none; the
            // identity check keeps that case from recursing forever.
            Throwable cause = tsxException.getMostSpecificCause();
            if ( null != cause && cause != tsxException && cause instanceof Exception  ) {
            	// Recurse
            	writeFailure( jsonWriter, ( Exception ) cause );
            }
            else {
            	// An exception with no usable cause propagates out of rendering.
            	throw exception;
            }
        }
		else
		{
			throw exception;
		}
	}

	
}
