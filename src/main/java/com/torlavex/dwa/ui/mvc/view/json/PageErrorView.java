/*
 * Turns an UncheckedException from the model into a JSON failure object, mapping the deleted and
 * not-found keys to more specific messages. For those two keys, a target guid that its helper
 * recognises as an object yields OBJECT_NOT_FOUND whatever the key. Otherwise deleted becomes
 * MODULE_SOFT_DELETED and not-found becomes MODULE_NOT_FOUND. Every other exception is passed to
 * writeFailure as it is.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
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
public class PageErrorView extends ErrorView implements WebConstants.PageErrorViewDefinition
{
  public PageErrorView( MessageSource messageSource, JSONWriter.Mode viewMode )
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
    // TARGET_GUID may be absent, but UNCHECKED_EXCEPTION must be present because its key is read
    // unconditionally.
    Guid targetGuid = (Guid)modelMap.get( "TARGET_GUID" );
    UncheckedException exception = (UncheckedException)modelMap.get( "UNCHECKED_EXCEPTION" );
    // Keys are matched by name, so only these two names take the mapped path.
    if ( exception.getGlobalisationKey().name().equals( "OBJECT_DELETED" ) ||
         exception.getGlobalisationKey().name().equals( "OBJECT_NOT_FOUND" ))
    {
      if (targetGuid != null)
      {
        // The helper is chosen from the guid itself, so the object test below depends on that
        // guid's type.
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper( targetGuid );
        // An object-level guid is reported as object not found even for OBJECT_DELETED, so a
        // deleted object and a missing one produce the same failure.
        if (guidHelper.isGuidAnObject(targetGuid))
        {
          jsonWriter.object();
          writeFailure( jsonWriter, WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND );
          jsonWriter.endObject();
          return;
        }
      }

      // Reached with a null target or a guid that is not an object, and treated as a module-level
      // failure.
      if (exception.getGlobalisationKey().name().equals( "OBJECT_DELETED" ))
      {
        jsonWriter.object();
        writeFailure( jsonWriter, WebConstants.DwaErrorMessage.MODULE_SOFT_DELETED );
        jsonWriter.endObject();
        return;
      }
      else
      {
        jsonWriter.object();
        writeFailure( jsonWriter, WebConstants.DwaErrorMessage.MODULE_NOT_FOUND );
        jsonWriter.endObject();
        return;
      }
    }
    else
    {
      jsonWriter.object();
      writeFailure( jsonWriter, exception );
      jsonWriter.endObject();
    }
  }
}
