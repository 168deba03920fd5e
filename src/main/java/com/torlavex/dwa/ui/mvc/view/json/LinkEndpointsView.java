/*
 * Renders a model's internal and external links as one JSON tree: an object with a label key and
 * an items array. Internal links are sorted, then grouped under document entries opened by
 * writeLinkedDocumentDetails. That method leaves each entry's children array and object open, and
 * the caller closes them after the last link of that document. External links, also sorted, follow
 * as one trailing External entry built by writeExternalLinkDetails. Each leaf object comes from
 * writeSingularInternalLink or writeSingularExternalLink, and all per-request state lives in local
 * variables.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.view.LinkContentComparator;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * The class declares no fields, so every value used while rendering is a local of
 * renderMergedOutputModel.
 */
@Immutable
@ThreadSafe
public class LinkEndpointsView extends DWAJSONView
                               implements WebConstants.LinkEndpointsViewDefinition
{
  public LinkEndpointsView( MessageSource messageSource, JSONWriter.Mode viewMode )
  {
    super( messageSource, viewMode );
  }


  /**
   * For links of documents A, A, B and one external link the output is {label:"name",
   * items:[{name:A, type:document, children:[l1,l2]}, {name:B, type:document, children:[l3]},
   * {name:External, children:[e1]}]}; with no links at all only {} is written.
   */
  protected void
    renderMergedOutputModel( JSONWriter jsonWriter,
                             Map        modelMap,
                             HttpServletRequest  request,
                             HttpServletResponse response )
      throws Exception
  {
    //
    // Extract expected values from the model
    //
    List<InternalLinkContent> viewPartLinks = (List)modelMap.get( "INTERNAL_LINKS" );
    // The locale is used only to build the comparator that orders both link lists below.
    Locale locale = (Locale)modelMap.get( "LOCALE" );
    List<ExternalLinkContent> externalLinks = (List)modelMap.get( "EXTERNAL_LINKS" );

    // A missing list and an empty list are treated alike, so either key may be absent from the
    // model.
    boolean hasInternalLinks = (null != viewPartLinks) ? ! viewPartLinks.isEmpty() : false;
    boolean hasExternalLinks = (null != externalLinks) ? ! externalLinks.isEmpty() : false;

    //
    // Create a comparator for internal links
    //
    LinkContentComparator linkCompare = new LinkContentComparator( locale );

    //
    // Start creation of links tree
    //
    jsonWriter.object();

    // Returning before any key is written makes the empty case render as {} rather than an object
    // with an empty items array.
    if ( !hasExternalLinks & !hasInternalLinks )
    {
      // nothing to show
      jsonWriter.endObject();
      return;
    }

    // The label value names the key that every item below uses for its display text.
    jsonWriter.key( "label" );
      jsonWriter.value( "name" );

    jsonWriter.key( "items" );
      jsonWriter.array();

    if ( hasInternalLinks )
    {
      // Sorting is in place and reorders the list held in the model. The loop opens a new group
      // whenever consecutive links belong to documents that are not versions of each other, so it
      // merges only links that this order leaves next to each other.
      Collections.sort( viewPartLinks, linkCompare );

      // Holds the previous link's document guid and is null only before the first iteration, which
      // is how the first group gets opened.
      Guid currentDocumentGuid = null;
      for ( InternalLinkContent linkContent : viewPartLinks )
      {
        // The first link always opens a group, with no earlier group to close.
        if ( null == currentDocumentGuid )
        {
          writeLinkedDocumentDetails( jsonWriter, linkContent );
        }

        if ( null != currentDocumentGuid )
        {
          // A change of document closes the previous group's children array and object, then opens
          // the next. For documents A, A, B the first A opens a group, the second A passes this
          // test, and B closes A and opens B.
          if ( !currentDocumentGuid.isVersionOf(linkContent.getDocumentGuid()) )
          {
            jsonWriter.endArray();
            jsonWriter.endObject();

            writeLinkedDocumentDetails( jsonWriter, linkContent );
          }
        }

        writeSingularInternalLink( jsonWriter, linkContent );
        // This is recorded after writing, so the next iteration compares against this link's
        // document.
        currentDocumentGuid = linkContent.getDocumentGuid();
      }

      // Closes the last group, which the loop leaves open; the list is known to be non-empty here,
      // so a group was always opened.
      jsonWriter.endArray();
      jsonWriter.endObject();
    }

    if ( hasExternalLinks )
    {
      // The same locale comparator built for internal links also orders the external ones.
      Collections.sort( externalLinks, linkCompare );

      writeExternalLinkDetails( jsonWriter, externalLinks );
    }

    // finish outer items array
    jsonWriter.endArray();

    // finish outer object
    jsonWriter.endObject();
  }

  /**
   * Opens a document entry and its children array but closes neither; the caller must write the
   * links and then call endArray and endObject, in that order.
   */
  protected void writeLinkedDocumentDetails( JSONWriter jsonWriter, InternalLinkContent linkContent )
    throws JSONException
  {
    jsonWriter.object();
    jsonWriter.key( "name" );
    // Without a baseline name the plain document name is shown; with one the name gets a suffix,
    // so document Spec in baseline B1 becomes Spec [B1].
    if (linkContent.getBaselineName() == null) {
      jsonWriter.value( linkContent.getDocumentName() );
    }
    else {
      jsonWriter.value( String.format("%1$s [%2$s]",linkContent.getDocumentName(),linkContent.getBaselineName()) );
    }
    jsonWriter.key( "type" );
      jsonWriter.value( "document" );
    jsonWriter.key( "guid" );
      jsonWriter.value( linkContent.getDocumentGuid().getObjectId() );
    jsonWriter.key( "children" );
      jsonWriter.array();
  }

  /**
   * Unlike the document entry, this writes a complete, closed object. Every external link goes
   * under a single External node, whose guid is empty because no document stands behind it.
   */
  protected void writeExternalLinkDetails( JSONWriter jsonWriter, List<ExternalLinkContent> externalLinks )
    throws JSONException
  {
    jsonWriter.object();
    jsonWriter.key( "name" );
      jsonWriter.value( "External" );
    jsonWriter.key( "type" );
      jsonWriter.value( ExternalLinkContent.TYPE );
    jsonWriter.key( "guid" );
      jsonWriter.value( "" );
    jsonWriter.key( "children" );
      jsonWriter.array();

    for ( ExternalLinkContent linkContent : externalLinks )
    {
      writeSingularExternalLink( jsonWriter, linkContent );
    }

    // finish external links array
    jsonWriter.endArray();
    jsonWriter.endObject();
  }

  protected void writeSingularInternalLink( JSONWriter jsonWriter, InternalLinkContent linkContent )
    throws JSONException
  {
    jsonWriter.object();

    jsonWriter.key( "name" );
      jsonWriter.value( linkContent.getAbsoluteNumber() );

    jsonWriter.key( "direction" );
      jsonWriter.value( linkContent.getDirection() );

    jsonWriter.key( "echo" );
      // The echo flag is written as the string form of a parameter value, not as a JSON boolean.
      jsonWriter.value( linkContent.isEcho()
                        ? WebConstants.HttpParameterValue.TRUE.toString()
                        : WebConstants.HttpParameterValue.FALSE.toString() );

    jsonWriter.key( "type" );
      jsonWriter.value( LinkContent.Type.INTERNAL );

    jsonWriter.key( "guid" );
      jsonWriter.value( linkContent.getLinkGuid().getObjectId() );

    jsonWriter.endObject();
  }

  /**
   * Writes the same name, direction, type, echo and guid keys as an internal leaf, plus isURL.
   */
  protected void writeSingularExternalLink( JSONWriter jsonWriter, ExternalLinkContent linkContent )
    throws JSONException
  {
    jsonWriter.object();

    jsonWriter.key( "name" );
      jsonWriter.value( linkContent.getDescription() );

    jsonWriter.key( "direction" );
      jsonWriter.value( linkContent.getDirection() );

    jsonWriter.key( "type" );
      jsonWriter.value( ExternalLinkContent.TYPE  );

    jsonWriter.key( "echo" );
      // External links have no echo flag of their own, so FALSE is always written.
      jsonWriter.value( WebConstants.HttpParameterValue.FALSE.toString() );

    // present href to file by storing it as guid...
    jsonWriter.key( "guid" );
      jsonWriter.value( linkContent.getPath() );

    jsonWriter.key( "isURL" );
      jsonWriter.value( linkContent.isURL() );

    jsonWriter.endObject();
  }
}
