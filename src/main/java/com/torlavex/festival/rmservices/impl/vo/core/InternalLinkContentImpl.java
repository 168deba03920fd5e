package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a content of an internal trace link for Festival data model.
 * 
 * 
 */
@ThreadSafe
@Immutable
public class InternalLinkContentImpl implements InternalLinkContent {
    /**
	 * Serial Version id
	 */
	public static final long serialVersionUID = 1L;
	
	/** The absolute number property of the link */
    private final int absoluteNumber;
    /** The document name property of the link */
    private final String documentName;
    /** The document guid property of the link */
    private final Guid documentGuid;
    /** The direction property of the link */
    private final LinkContent.Direction direction;
    /** The guid of the link */
    private final Guid linkGuid;
    /** isEcho property of the link */
    private final boolean isEcho;
    /** The baseline name of the link */
    private final String baselineName;
    
    /**
     * Creates a new internal link content impl.
     *
     * @param absoluteNumber the absolut number property of a DocumentLink
     * @param documentName the dcument name of the the DocumentLink link
     * @param documentGuid the guid of the document of the DocumentLink
     * @param direction the direction property of the DocumentLink
     * @param linkGuid the link guid of the DocumentLink
     * @param isEcho is the DocumentLink a echo link
     * @param baselineName the baseline name property of the DocumentLink 
     */
    public InternalLinkContentImpl(final int absoluteNumber, final String documentName, final Guid documentGuid, final LinkContent.Direction direction, final Guid linkGuid, final boolean isEcho, final String baselineName){
        this.absoluteNumber = absoluteNumber;
        this.documentName = documentName;
        this.documentGuid = documentGuid;
        this.direction = direction;
        this.linkGuid = linkGuid;
        this.isEcho = isEcho;
        this.baselineName = baselineName;
    }
    
    public int compareTo(Object compareObject) {
      if(compareObject instanceof InternalLinkContent) {
        InternalLinkContent compareLink = (InternalLinkContent)compareObject;
        
        // A null document guid on the other link throws a NullPointerException here, and so does a
        // null document name on this link.
        String compareGuidString = compareLink.getDocumentGuid().toString();
        String compareDocumentName = compareLink.getDocumentName();
        
        // Ordering is by document name, then the guid string, then direction. The absolute number,
        // the link guid, the echo flag and the baseline name do not take part.
        if(!this.documentName.equals(compareDocumentName)) {
          return this.documentName.compareTo(compareDocumentName);
        }
        else if(!this.documentGuid.toString().equals(compareGuidString)) {
          return this.documentGuid.toString().compareTo(compareGuidString);
        }
        else if(!this.direction.equals(compareLink.getDirection())) {
          // The operands are swapped for direction, so the enum order is reversed here compared
          // with the name and guid order.
          return compareLink.getDirection().compareTo(this.direction);
        }
      }
      return 0;
    }
    
    @Override
    public boolean equals(Object testEqual) {
        // Equality uses only the name, the guid and the direction, the same fields as compareTo
        // and hashCode, so links differing only in link guid or echo flag count as equal.
        if(testEqual instanceof InternalLinkContentImpl) {
            InternalLinkContentImpl v = (InternalLinkContentImpl)testEqual;
            if(!v.documentName.equals(this.documentName)) {
                return false;
            }
            if(!v.documentGuid.equals(this.documentGuid)) {
                return false;
            }
            if(!v.direction.equals(this.direction)) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the hash code of the link based upon a combination of the guid,
     * direction, and name of the link.
     */
    @Override
    public int hashCode() {
        String name = this.documentName == null ? "" : this.documentName;
        String guid = this.documentGuid == null ? "" : this.documentGuid.toString();
        String dir = this.direction == null ? "" : this.direction.toString();
        
        // Null fields hash like empty strings, and because XOR is symmetric, swapping two field
        // values gives the same hash.
        int hash = (name.hashCode() ^ guid.hashCode() ^ dir.hashCode());
        
        return (hash);
    }

    /**
     * @see InternalLinkContent#getAbsoluteNumber()
     */
    public int getAbsoluteNumber() {
        return this.absoluteNumber;
    }

    
    /**
     * @see InternalLinkContent#getDocumentName()
     */
    public String getDocumentName() {
        return this.documentName;
    }

    /**
     * @see InternalLinkContent#getDocumentGuid()
     */
    public Guid getDocumentGuid(){
        return this.documentGuid;
    }
    
    /**
     * @see LinkContent#getDirection()
     */
    public LinkContent.Direction getDirection() {
        return this.direction;
    }

    /**
     * @see LinkContent#getType()
     */
    public LinkContent.Type getType() {
        return LinkContent.Type.INTERNAL;       
    }

    /**
     * @see InternalLinkContent#getLinkGuid
     */
    public Guid getLinkGuid() {
        return this.linkGuid;
    }
    
    public boolean isEcho() {
        return this.isEcho;
    }

    public String getBaselineName() {
        return this.baselineName;
    }
}
