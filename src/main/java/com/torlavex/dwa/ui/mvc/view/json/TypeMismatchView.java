/*
 * Reports a controller type error as a JSON failure object, passing the model's EXCEPTION to
 * writeFailure together with CONTROLLER_TYPE_ERROR.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class TypeMismatchView extends ErrorView
{
  public TypeMismatchView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }

  @Override
  protected void renderMergedOutputModel( JSONWriter jsonWriter,
                                          java.util.Map modelMap,
                                          HttpServletRequest  request,
                                          HttpServletResponse response )
    throws Exception
  {
    Exception exception = (Exception)modelMap.get( "EXCEPTION" );

    jsonWriter.object();
    // The fixed message and the underlying exception go into one failure, inside an object this
    // method opens and closes.
    writeFailure( jsonWriter, WebConstants.DwaErrorMessage.CONTROLLER_TYPE_ERROR, exception );
    jsonWriter.endObject();
  }
}
