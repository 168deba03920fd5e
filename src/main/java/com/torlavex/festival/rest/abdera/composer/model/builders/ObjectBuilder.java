package com.torlavex.festival.rest.abdera.composer.model.builders;

import com.torlavex.festival.generalservices.xmlutil.SaxToDomParser;
import com.torlavex.festival.rest.abdera.composer.model.DocumentConstants;
import com.torlavex.festival.rest.command.AmendObject;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Immutable
@ThreadSafe
public class ObjectBuilder
{
  /*fields are final to take advantage of JMM guarantee of
   * initialization safety given the object is thread safe
  */
  private final String idAttribute;
  private final boolean isRequirement;
  private final Document document;
  private final Map<String, String> attributeValues;
  private final Map<AmendObject.SpecialTag, Object> attachments;
  
  /**
   * All work happens here: the reader must sit on the object's start element, and building the
   * document consumes the stream past it.
   */
  public ObjectBuilder(XMLStreamReader inputStream) throws XMLStreamException
  {
    idAttribute = getIDAttribute(inputStream);
    isRequirement = getIsRequirementAttribute(inputStream);
    //need to indicate those tags that need to have attribute values returned,
    //this is to support the images being sent in attachments and not
    //in the main document, hence the need to store id.
    Map<String, String> elementAttributesToReturn = new HashMap<String, String>();
    // Asks the parser to collect the id of every image element so the images can travel as
    // attachments instead of inline content.
    elementAttributesToReturn.put(DocumentConstants.DocumentElement.IMG.getXmlTag(), DocumentConstants.DocumentAttribute.ID.getXmlTag());
    SaxToDomParser saxToDom = new SaxToDomParser(elementAttributesToReturn);
    document = saxToDom.buildDocument(inputStream);
    attributeValues = extractAttributeValues(document);
    attachments = new HashMap<AmendObject.SpecialTag, Object>();
    List<String> attachmentsReturned = saxToDom.getElementAttributeValues(DocumentConstants.DocumentElement.IMG.getXmlTag());
    if(null != attachmentsReturned)
    {
      String[] attachmentIds = saxToDom.getElementAttributeValues(DocumentConstants.DocumentElement.IMG.getXmlTag()).toArray(new String[0]);
      // The attachment entry is only added when at least one image id was collected, so its
      // absence means no images.
      if(attachmentIds.length>0)
      {
        attachments.put(AmendObject.SpecialTag.ATTACHMENT, attachmentIds);
      }
    }

  }
  
  /**
   * Finds all ENUM's and RMNumbers and puts them in a map
   * @param document - to extract the attributes from
   */
  private Map<String, String> extractAttributeValues(Document document)
  {
    Map<String, String> attributeValues = new HashMap<String, String>();
    //go through document and find all attribute values
    List<Node> removals = new ArrayList<Node>();
    for(String attrValue: DocumentConstants.ATTR_VALUES_LIST)
    {
      // Only elements in this attribute namespace are collected; same-named elements in other
      // namespaces are left in place.
      NodeList enumValues = document.getElementsByTagNameNS("http://schema.ibm.com/rdm/2008/Attribute", attrValue);
      for(int i=0; i< enumValues.getLength(); i++)
      {
        Node node = enumValues.item(i);
        NamedNodeMap attrs = node.getAttributes();
        String key = null;
        String value = null;
        for(int j = 0; j<attrs.getLength(); j++)
        {
          Attr attribute = (Attr)attrs.item(j);
          if(attribute.getName().equals(DocumentConstants.DocumentAttribute.KEY.toString()))
          {
            key = attribute.getValue();
          }
          else if(attribute.getName().equals(DocumentConstants.DocumentAttribute.VALUE.toString()))
          {
            value = attribute.getValue();
          }
        }
        // A missing key or value attribute stores null; a later element with the same key
        // overwrites the earlier value.
        attributeValues.put(key, value);
        removals.add(node);
      }
    }
    //could not be done while scrolling through as they are children of the parent/dependant nodes
    for(Node child: removals)
    {
      child.getParentNode().removeChild(child);
    }
    // The returned map is read-only, keeping the instance immutable after construction.
    return Collections.unmodifiableMap(attributeValues);
  }
  
  private String getIDAttribute(XMLStreamReader xmlStream)
  {
    // Returns the first ID attribute found, or null when the element has none.
    for(int i=0; i<xmlStream.getAttributeCount(); i++)
    {
      switch(DocumentConstants.DocumentAttribute.getAttribute(xmlStream.getAttributeLocalName(i)))
      {
        case ID:
        {
          return xmlStream.getAttributeValue(i);
        }
        default:
          break;
      }
    }
    return null;
  }
  
  /**
   * Parses the attributes looking for the isRequirement attribute.
   * @param xmlStream - the current stream that represents the object that can have an id
   * @return - true if the object represents a requirement
   */
  private boolean getIsRequirementAttribute(XMLStreamReader xmlStream)
  {
    for(int i=0; i<xmlStream.getAttributeCount(); i++)
    {
      switch(DocumentConstants.DocumentAttribute.getAttribute(xmlStream.getAttributeLocalName(i)))
      {
        case ISREQUIREMENT:
        {
          // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
          // false.
          return Boolean.valueOf(xmlStream.getAttributeValue(i));
        }
        default:
          break;
      }
    }
    return false;
  }

  /**
   * Checks to see if the document represents what was received is only an empty paragraph.
   * @return true if the document only contains an empty paragraph.
   */
  public boolean isEmptyParagraph()
  {
    if(null != document)
    {
      NodeList list = document.getChildNodes();
      // Only the document's first child is checked; a document whose first child is not a
      // paragraph counts as not empty.
      if(null != list && null != list.item(0) && list.item(0).getLocalName().equals(DocumentConstants.DocumentElement.P.getXmlTag()))
      {
        Node node = list.item(0);
        NodeList childList = node.getChildNodes();
        boolean emptyParagraph = true;
        if(null != childList)
        {
          for(int i=0; i<childList.getLength(); i++)
          {
            Node childNode = childList.item(i);
            // Any non-text child, such as an element, makes the paragraph non-empty; text that
            // trims to nothing is treated as empty.
            if(childNode.getNodeType() != Node.TEXT_NODE || null != childNode.getNodeValue()
                              && !childNode.getNodeValue().trim().equals(""))
            { 
              emptyParagraph = false;
              break;
            }
          }
        }
        return emptyParagraph;
      }
    }
    return false;
  }
  
  public AmendObject build(AmendObject amendObject, CommandContextMap<CommandContextMap.CommandKey, CommandContext> commandContext)
  {
    // The same document instance is passed to every amend object built from this builder.
    amendObject.setId(idAttribute);
    amendObject.setIsRequirement(isRequirement);
    amendObject.setContent(document, attachments, attributeValues, commandContext);
    return amendObject;
  }
  
}
