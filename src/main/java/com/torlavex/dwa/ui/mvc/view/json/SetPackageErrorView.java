/*
 * Writes a failed package switch as a JSON object holding the requested pack name and a failure
 * built from the model's REASON. REASON may be a predefined error message or an exception; any
 * other type is logged and reported as MVC_ERROR.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class SetPackageErrorView extends ErrorView implements WebConstants.SetPackageErrorViewDefinition
{
  public SetPackageErrorView(MessageSource messageSource, JSONWriter.Mode viewMode)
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
    String pack = (String)modelMap.get( "PACK" );

    jsonWriter.object();

    // The requested pack is written back in the same object as the failure.
    jsonWriter.key( "pack" ).value( pack );

    Object reason = modelMap.get( "REASON" );
    // A predefined message goes to the message overload of writeFailure, and an exception goes to
    // the exception overload.
    if (reason instanceof WebConstants.DwaErrorMessage)
    {
      WebConstants.DwaErrorMessage message = (WebConstants.DwaErrorMessage)reason;
      writeFailure( jsonWriter, message );
    }
    else if (reason instanceof Exception)
    {
      Exception exception = (Exception)reason;
      writeFailure( jsonWriter, exception );
    }
    else
    {
      // A reason of any other type is logged with its class name, and the response carries the
      // generic MVC_ERROR instead.
      LogSystem.error(this.getClass(), "Error REASON of unsupported type <{0}> found in model.", new Object[] { reason.getClass().getName() });
      writeFailure( jsonWriter, WebConstants.DwaErrorMessage.MVC_ERROR );
    }

    jsonWriter.endObject();

  }
}
