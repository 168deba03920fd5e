package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ViewPart;

import java.net.URI;
import java.util.List;

/**
 * Mutable row of a document view. The cell contents and both link lists are null until their
 * setters run, and they hold the caller's list instances.
 */
public class ViewPartImpl 
    implements ViewPart
{
    public static final long serialVersionUID = 1L;

    private List<CellContent> cellContents;

    private List<InternalLinkContent> links;

    private List<ExternalLinkContent> externalLinks;

    private long index;

    private Guid guid;

    private Urn urn;

    /**
     * This is stored as an int but returned widened to long by getAbsoluteNumber.
     */
    private int absoluteNumber;

    private String paragraphNumber;

    private boolean hasInLinks;

    private boolean hasOutLinks;

    private boolean hasDiscussions;

    private boolean deleted;

    /**
     * The value -1 marks that no object data timestamp has been set.
     */
    private long objectDataTimestamp = -1;

    private boolean echoInLinksOnly;
    
    private boolean echoOutLinksOnly;

    private URI uri;

    public ViewPartImpl( final Guid guid, final Urn urn, final String paragraphNumber, final long index, final int
            absoluteNumber, final boolean hasInLinks, final boolean hasOutLinks, final boolean echoInLinksOnly,
                         final boolean echoOutLinksOnly )
    {
        // The deleted and hasDiscussions flags and the uri are not constructor arguments. They
        // default to false and null until set.
        super();
        this.index = index;
        this.guid = guid;
        this.urn = urn;
        this.absoluteNumber = absoluteNumber;
        this.paragraphNumber = paragraphNumber;
        this.hasInLinks = hasInLinks;
        this.hasOutLinks = hasOutLinks;
        this.echoInLinksOnly = echoInLinksOnly;
        this.echoOutLinksOnly = echoOutLinksOnly;
    }

    public boolean hasInLinks()
    {
        return hasInLinks;
    }

    public boolean hasOutLinks()
    {
        return hasOutLinks;
    }

    public void setLinks( List<InternalLinkContent> links )
    {
        this.links = links;
    }

    public List<InternalLinkContent> getLinks()
    {
        return links;
    }
    
    /**
     * Set the external links.
     * @param externalLinks the external links
     */
    public void setExternalLinks (List<ExternalLinkContent> externalLinks)
    {
        this.externalLinks = externalLinks;
    }

    /** {@inheritDoc} */
    public List<ExternalLinkContent> getExternalLinks ()
    {
        return this.externalLinks;
    }

    public void setCellContents( List<CellContent> cellContent )
    {
        this.cellContents = cellContent;
    }

    public List<CellContent> getCellContents()
    {
        return cellContents;
    }

    public long getIndex()
    {
        return index;
    }

    public Guid getObjectGuid()
    {
        return guid;
    }

    /**
     * Returns the paragraph number of this view part.
     * 
     * @return paragraph number 
     */
    public String getParagraphNumber()
    {
        return paragraphNumber;
    }

    /**
     * Returns the absolute number of this view part.
     * 
     * @return the absolute number
     */
    public long getAbsoluteNumber()
    {
        return absoluteNumber;
    }

    public void setHasDiscussions( boolean hasDiscussions )
    {
        this.hasDiscussions = hasDiscussions;
    }
    
    public boolean hasDiscussions()
    {
        return hasDiscussions;
    }

    public void setObjectDataTimestamp( long timestamp )
    {
        this.objectDataTimestamp = timestamp;
    }
    
    public long getObjectDataTimestamp()
    {
        return objectDataTimestamp;
    }

    public void setDeleted( boolean isDeleted )
    {
        this.deleted = isDeleted;
    }
    
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * 
     * @return true if only the Link echo Id of in links is to be shown for each link
     */
    public boolean hasEchoInLinksOnly()
    {
        return this.echoInLinksOnly;
    }
   
    /**
     * 
     * @return true if only the Link echo Id of out links is to be shown for each link
     */
    public boolean hasEchoOutLinksOnly()
    {
        return this.echoOutLinksOnly;
    }
    
    /**
     * Set the objectUrn associated with this object.
     * 
     * @param urn the object Urn
     */
    public void setObjectUrn( final Urn urn )
    {
        this.urn = urn;
    }
    
    /**
     * Get the objectUrn associated with this object
     * 
     * @return Urn
     */
    public Urn getObjectUrn()
    {
        return this.urn;
    }
    
    public void setUri(URI uri)
    {
        this.uri = uri;
    }
    
    public URI getUri()
    {
        return this.uri;
    }
}
