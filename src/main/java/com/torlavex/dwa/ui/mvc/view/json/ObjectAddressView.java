/*
 * Writes the object address from the model as one JSON object holding the object and document ids,
 * plus a view id when the address has one.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.identity.Guid;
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
public class ObjectAddressView extends JSONView
                               implements WebConstants.ObjectAddressViewDefinition
{
  public ObjectAddressView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }

  protected void renderMergedOutputModel( JSONWriter jsonWriter,
                                          Map        modelMap,
                                          HttpServletRequest  request,
                                          HttpServletResponse response )
    throws Exception
  {
    // The model must hold OBJECT_ADDRESS with non-null object and document guids, since their ids
    // are read without checks.
    ObjectAddress objectAddress = (ObjectAddress)modelMap.get( "OBJECT_ADDRESS" );

    jsonWriter.object();

    jsonWriter.key( "objectGuid" );
      jsonWriter.value( objectAddress.getObjectGuid().getObjectId() );

    jsonWriter.key( "documentGuid" );
      jsonWriter.value( objectAddress.getDocumentGuid().getObjectId() );

    Guid viewGuid = objectAddress.getViewGuid();

    // When no view is set, the viewGuid key is omitted rather than written as null, so readers
    // must test whether it is present.
    if (viewGuid != null)
    {
      jsonWriter.key( "viewGuid" );
        jsonWriter.value( viewGuid.getObjectId() );
    }

    jsonWriter.endObject();
  }
}
