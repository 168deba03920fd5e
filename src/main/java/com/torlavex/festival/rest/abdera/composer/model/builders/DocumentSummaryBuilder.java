/*
 * Collects key/value attribute pairs and base hyperlinks from single XML elements as a stream is
 * read, then hands both maps and the session user's licensed username to a DocumentSummary. The
 * set methods read only the element the reader is on and may be called any number of times before
 * build.
 */
package com.torlavex.festival.rest.abdera.composer.model.builders;

import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rest.abdera.composer.model.DocumentConstants;
import com.torlavex.festival.rest.command.DocumentSummary;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

public class DocumentSummaryBuilder
{
  private static final String BASE_HREF_ATTR = "href";
  private static final String BASE_TITLE_ATTR = "title";
  private Map<String, String> attributeValues = new HashMap<String, String>();
  private Map<String, String> baseHyperLinks = new HashMap<String, String>();
  
  public void setBaseHyperLink(XMLStreamReader inputStream)
  {
    String href = inputStream.getAttributeValue(null, BASE_HREF_ATTR);
    String title = inputStream.getAttributeValue(null, BASE_TITLE_ATTR);
    // Keyed by href, so a repeated href keeps only the last title, and a missing attribute gives a
    // null key or value.
    baseHyperLinks.put(href, title);
  }
  
  public void setAttributeValue(XMLStreamReader inputStream)
  {
    String key = inputStream.getAttributeValue(null, DocumentConstants.DocumentAttribute.KEY.toString());
    String value = inputStream.getAttributeValue(null, DocumentConstants.DocumentAttribute.VALUE.toString());
    attributeValues.put(key, value);
  }
  
  public void build(DocumentSummary summaryObject)
  {
    summaryObject.setAttributeValues(attributeValues);
    summaryObject.setBaseHyperLinks(baseHyperLinks);
    // The user is taken from the session context when build runs, not when the values were
    // collected.
    UserSessionContext session = UserSession.getUserSessionContext();
    summaryObject.setCurrentUser(session.getLicensedUsername());
  }
}
