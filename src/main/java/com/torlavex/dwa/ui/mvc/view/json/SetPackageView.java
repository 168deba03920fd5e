/*
 * Confirms a package switch as a JSON object holding the pack name, a success flag and a localized
 * explanation. Edit and Review map to their own explanation keys. Any other value, including a
 * missing one, uses UNKNOWN_PACKAGE.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class SetPackageView extends JSONView implements WebConstants.SetPackageErrorViewDefinition
{
  public SetPackageView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }

  protected void renderMergedOutputModel( JSONWriter jsonWriter,
                                          java.util.Map modelMap,
                                          HttpServletRequest  request,
                                          HttpServletResponse response )
    throws Exception
  {
    String pack = (String)modelMap.get( "PACK" );
    DWAGlobalisationKey explanationMessage = DWAGlobalisationKey.UNKNOWN_PACKAGE;
    // equals is called on the literal, so a null pack falls through to the unknown explanation
    // instead of throwing.
    if ( "Edit".equals( pack ) )
    {
      explanationMessage = DWAGlobalisationKey.EDITOR_PACKAGE_EXPLANATION;
    }
    else if ( "Review".equals( pack ) )
    {
      explanationMessage = DWAGlobalisationKey.REVIEWER_PACKAGE_EXPLANATION;
    }

    jsonWriter.object();

    jsonWriter.key( "pack" ).value( pack );

    // success is written as the string true, not as a JSON boolean.
    jsonWriter.key( "success" ).
               value( "true" );

    // The explanation text is looked up through the view's message source, using the key chosen
    // above.
    jsonWriter.key( "explanation" ).
               value( getMessageSource().getMessage(explanationMessage) );

    jsonWriter.endObject();
  }
}
