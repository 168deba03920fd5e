/*
 * Builds a set of typed Attribute definitions from a streamed type-system description, each keyed
 * by group namespace plus id. The caller drives it one element at a time: setGroupScope and
 * setGroupNamespaceAndName for each group, then setTypeAttributes followed by buildAttribute for
 * each definition, while getAttribute and buildEnumerationDetails fill in enumeration values. The
 * group and pending-attribute fields carry state between these calls, so the namespace must be set
 * before any id is formed.
 */
package com.torlavex.festival.rest.abdera.composer.model.builders;

import com.torlavex.festival.rest.abdera.composer.model.DocumentConstants;
import com.torlavex.festival.rest.command.Attribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

public class TypeSystemBuilder
{
  private Attribute.ScopeType currentGroupScope;
  private String groupDisplayName;
  private String groupNamespace;
  /**
   * These pending values are never cleared, so an element without a TYPE or DISPLAYNAME attribute
   * keeps the value from the element before it.
   */
  private String attrId;
  private Attribute.Type attrType;
  private String attrDisplayName;
  /**
   * Keys take the form namespace#id: namespace "urn:x" with id "prio" gives "urn:x#prio".
   */
  private Map<String, Attribute> typeSystemAttributes = new HashMap<String, Attribute>();
  
  public TypeSystemBuilder()
  {
    currentGroupScope = Attribute.ScopeType.DOCUMENT;
    typeSystemAttributes = new HashMap<String, Attribute>();
  }
  
  public void setGroupScope(XMLStreamReader inputStream)
  {
    String localName = inputStream.getLocalName();
    if(localName.equals(DocumentConstants.DocumentElement.DOCUMENTATTRS.toString()))
    {
      currentGroupScope = Attribute.ScopeType.DOCUMENT;
    }
    else
    {
      // Any group element other than DOCUMENTATTRS counts as object scope.
      currentGroupScope = Attribute.ScopeType.OBJECT;
    }
  }
  
  public void setGroupNamespaceAndName(XMLStreamReader inputStream)
  {
    for(int i=0; i<inputStream.getAttributeCount();i++)
    {
      switch(DocumentConstants.DocumentAttribute.getAttribute(inputStream.getAttributeLocalName(i)))
      {
        case NAMESPACE:
          groupNamespace = inputStream.getAttributeValue(i);
          break;
        case DISPLAYNAME:
          groupDisplayName = inputStream.getAttributeValue(i);
          break;
        default:
          break;
      }
    }
  }
  
  public void setTypeAttributes(XMLStreamReader inputStream)
  {
    // If no group namespace has been set yet, the id begins with "null#".
    attrId = groupNamespace + "#" + inputStream.getAttributeValue(null, DocumentConstants.DocumentAttribute.ID.toString());
    for(int i=0; i<inputStream.getAttributeCount();i++)
    {
      switch(DocumentConstants.DocumentAttribute.getAttribute(inputStream.getAttributeLocalName(i)))
      {
        case DISPLAYNAME:
          attrDisplayName = makeComposerName(groupDisplayName, inputStream.getAttributeValue(i));
          break;
        case TYPE:
          // Several source types fold into one: NUMBER and INTEGER become NUMBER, and REAL and
          // DECIMAL become REAL. A type with no case here leaves attrType as it was.
          switch(DocumentConstants.DocumentAttributeTypes.getType(inputStream.getAttributeValue(i)))
          {
            case NUMBER:
            case INTEGER:
              attrType = Attribute.Type.NUMBER;
              break;
            case STRING:
              attrType = Attribute.Type.STRING;
              break;
            case REAL:
            case DECIMAL:
              attrType = Attribute.Type.REAL;
              break;
            case BOOLEAN:
              attrType = Attribute.Type.BOOLEAN;
              break;
            case URI:
              attrType = Attribute.Type.URI;
              break;
            case ENUM:
              attrType = Attribute.Type.ENUMERATION;
              break;
            case DATE:
              attrType = Attribute.Type.DATE;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }
  
  private String makeComposerName(String prefix, String value)
  {
    // For prefix "Risk" and value "Owner" this gives "RRC_Risk_Owner".
    return String.format("%1$s_%2$s_%3$s", "RRC", prefix, value);
  }
  
  public void buildAttribute(Attribute attributeToBuild)
  {
    // A known id only has its scope changed: an attribute first built as DOCUMENT and met again
    // under an OBJECT group becomes BOTH, and its type, id and name stay as first built.
    if(typeSystemAttributes.containsKey(attributeToBuild.getId()))
    {
      //already there, so if the scopes differ it applies to both
      if(attributeToBuild.getScope() != currentGroupScope)
      {
        attributeToBuild.setScope(Attribute.ScopeType.BOTH);
      }
      //otherwise scope is the same no need to do anything
    }
    else 
    {
      //this is a new entry
      attributeToBuild.setScope(currentGroupScope);
      attributeToBuild.setType(attrType);
      attributeToBuild.setId(attrId);
      attributeToBuild.setName(attrDisplayName);
      // The key is attrId, set just above, so getAttribute finds the entry with the same
      // namespace#id form.
      typeSystemAttributes.put(attributeToBuild.getId(), attributeToBuild);
    }
  }
  
  public void buildEnumerationDetails(XMLStreamReader inputStream, Attribute attributeToBuild)
  {
    // A missing ID or DISPLAYNAME attribute leaves an empty string here rather than null.
    String key = "";
    String value = "";
    for(int i=0; i<inputStream.getAttributeCount();i++)
    {
      switch(DocumentConstants.DocumentAttribute.getAttribute(inputStream.getAttributeLocalName(i)))
      {
        case DISPLAYNAME:
          value = inputStream.getAttributeValue(i);
          break;
        case ID:
          key = inputStream.getAttributeValue(i);
          break;
        default:
          break;
      }
    }
    
    attributeToBuild.setKeyValue(key, value);
  }
  
  public Attribute getAttribute(XMLStreamReader inputStream)
  {
    String currentId = groupNamespace + "#" + inputStream.getAttributeValue(null, DocumentConstants.DocumentAttribute.ID.toString());
    if(typeSystemAttributes.containsKey(currentId))
    {
      return typeSystemAttributes.get(currentId);
    }
    return null;
  }
  
  public Collection<Attribute> getAllAttributes()
  {
    // This is the HashMap's live values view, so its order is unspecified and later buildAttribute
    // calls show up in it.
    return typeSystemAttributes.values();
  }
}
