package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a content of an external trace link for Festival data model.
 * 
 * 
 */
@Immutable
public class ExternalLinkContentImpl implements ExternalLinkContent {
    /** The description of the external link */
    private final String description;
    /** The name of the external link */
    private final String name;
    /** The path of the external link */
    private final String path;
    /** The direction of the external link */
    private final ExternalLink.Direction direction;
    /** The isURL attribute of the external link */
    private final boolean isUrl;
    
    /**
     * Creates a new external link content impl.
     *
     * @param el the external link
     */
    public ExternalLinkContentImpl(ExternalLink el){
        this.name = el.getName();
        this.description = el.getDescription();
        this.path = el.getPath();
        this.isUrl = el.isURL();
        this.direction = el.getDirection();
    }

    /**
     * @see LinkContent#getDescription()
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @see LinkContent#getType()
     */
    public LinkContent.Type getType() {
        return LinkContent.Type.EXTERNAL;
    }

    /**
     * @see LinkContent#getDirection()
     */
    public com.torlavex.festival.rmservices.vo.core.LinkContent.Direction getDirection() {
        // Any direction other than IN, including null, is reported as OUT.
        return (direction == ExternalLink.Direction.IN ? LinkContent.Direction.IN :LinkContent.Direction.OUT);
    }
    
    /**
     * @see ExternalLinkContent#getName()
     */
    public String getName() {
      return this.name;  
    }
    
    /**
     * @see ExternalLinkContent#getPath()
     */
    public String getPath() {
        return this.path;
    }
    
    /**
     * @see ExternalLinkContent#isURL()
     */
    public boolean isURL() {
        return this.isUrl;
    }

    /**
     * Fields are compared in a fixed order: name, path, direction as a string, then description. A
     * null name, path or direction on this side is skipped, a null description sorts first, a
     * non-link argument gives 0, and isURL is never compared.
     */
    public int compareTo(Object compareObject) {
      if(compareObject instanceof ExternalLinkContent) {
        ExternalLinkContent compareLink = (ExternalLinkContent)compareObject;
        
        // A null name on the other side throws a NullPointerException from compareTo.
        if(null != this.name && !this.name.equals(compareLink.getName())) {
          return this.name.compareTo(compareLink.getName());
        }
        else if(null != this.path && !this.path.equals(compareLink.getPath())) {
            return this.path.compareTo(compareLink.getPath());
        }
        else if(null != this.direction && !this.direction.toString().equals(compareLink.getDirection().toString())) {
            return this.direction.toString().compareTo(compareLink.getDirection().toString());
        }
        else if(null != this.description && !this.description.equals(compareLink.getDescription())) {
            return null == compareLink.getDescription() ? 1 : this.description.compareTo(compareLink.getDescription());
        }
        else if(null == this.description && null != compareLink.getDescription()) {
            return -1;
        }
      }
      return 0;
    }
    
    @Override
    public boolean equals(Object testEqual) {
        if(testEqual instanceof ExternalLinkContentImpl) {
            ExternalLinkContentImpl v = (ExternalLinkContentImpl)testEqual;
            // Like hashCode, this accepts null string and direction fields.
            if(!Objects.equals(v.description, this.description)) {
                return false;
            }
            if(!Objects.equals(v.name, this.name)) {
                return false;
            }
            if(!Objects.equals(v.direction, this.direction)) {
                return false;
            }
            if(!Objects.equals(v.path, this.path)) {
                return false;
            }
            // Because of operator precedence this reads as (!v.isUrl) == this.isUrl, which returns
            // false exactly when the two flags differ.
            if(!v.isUrl == this.isUrl) {
                return false;
            }
            return true;
        }
        return false;
    }
       
    /**
     * Returns the hash code of the link based upon a combination of the name,
     * path, isUrl, directon, and descirption of the link.
     */
    @Override
    public int hashCode() {
        String descriptionStr = this.description == null ? "" : this.description;
        String isUrlStr = isUrl == true ? "true" : "false";
        String nameStr = this.name == null ? "" : this.name;
        String pathStr = this.path == null ? "" : this.path;
        String dir = this.direction == null ? "" : this.direction.toString();
        
        // The XOR combination is symmetric, so swapping two field values gives the same hash. Null
        // fields hash the same as empty strings.
        int hash = (nameStr.hashCode() 
                ^ pathStr.hashCode() 
                ^ dir.hashCode() 
                ^ descriptionStr.hashCode() 
                ^ isUrlStr.hashCode());
        
        return (hash);
    }

    public boolean isEcho() {
        // External links does not have this information so we
        // have to assume that this is a normal link
        return false;
    }
}
