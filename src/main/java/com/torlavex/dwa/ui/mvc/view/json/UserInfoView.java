/*
 * Writes the current user's name, package and repository URN as one JSON object, all taken from
 * the model.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class UserInfoView extends JSONView implements WebConstants.UserInfoViewDefinition
{

  public UserInfoView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }

  protected void renderMergedOutputModel( JSONWriter jsonWriter,
                                          Map        modelMap,
                                          HttpServletRequest  request,
                                          HttpServletResponse response )
    throws Exception
  {
    // Only the first credential is read, so the list must hold at least one entry.
    List<Credentials> sessionCredentials = (List)modelMap.get( "SESSION_CREDENTIALS" );
    String pack = (String)modelMap.get( "PACK" );

    jsonWriter.object();

    jsonWriter.key( "user" ).value( sessionCredentials.get(0).getUsername() );

    // pack is taken straight from the model with no mapping, unlike the explanation lookup done on
    // package switches.
    jsonWriter.key( "pack" ).value( pack );

    jsonWriter.key( "repositoryUrn" ).value( sessionCredentials.get(0).getRepositoryUrn().toUrnString() );

    jsonWriter.endObject();
  }
}
