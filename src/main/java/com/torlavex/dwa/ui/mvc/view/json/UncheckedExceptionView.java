/*
 * Handles an exception from the model. A FAILED_LOGIN UncheckedException becomes a JSON failure
 * with a reauthentication URL and ends the session. Other UncheckedExceptions are rethrown from
 * handleException before the session is touched, and exceptions of any other type render nothing.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class UncheckedExceptionView extends ErrorView
{
  public UncheckedExceptionView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }


  @Override
  protected void
    renderMergedOutputModel( JSONWriter jsonWriter,
                             Map        modelMap,
                             HttpServletRequest  request,
                             HttpServletResponse response )
  throws Exception
  {
    Exception exception = (Exception)modelMap.get( "EXCEPTION" );

    // Anything that is not an UncheckedException, including a missing EXCEPTION entry, leaves the
    // writer untouched.
    if ( exception instanceof UncheckedException )
    {
      handleException( jsonWriter, (UncheckedException)exception );
      // Reached only when handleException returns, which is for FAILED_LOGIN, so the session ends
      // after the failure body has been written.
      request.getSession().invalidate();
    }
  }


    private void handleException( JSONWriter jsonWriter, UncheckedException uncheckedException )
    {
        if ( uncheckedException.getGlobalisationKey().name().equals( "FAILED_LOGIN" ) )
        {
            // Discards anything already written, so the failure object is the whole response body.
            jsonWriter.reset();
            jsonWriter.object();
            writeFailure( jsonWriter,
                          uncheckedException.getGlobalisationKey(),
                          uncheckedException.getMessage(),
                          new Object[0] );
            // Sends the client to the welcome page with logout set, next to the failure written
            // above.
            jsonWriter.keyValue("reauthenticateUrl", "/dwa/welcome/welcome.jsp?logout=1");
            jsonWriter.endObject();
            return;
        }
        else
        {
            // The rethrown exception leaves renderMergedOutputModel, so the session invalidation
            // there is skipped.
            throw uncheckedException;
        }
    }
}
