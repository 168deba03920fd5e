/*
 * Extends the generic cell with link, discussion and deletion state for a table cell. Link
 * presence and the deleted flag are fixed by the constructor, while the link lists and the
 * discussion flag are filled in later through setters and read back as stored.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.view.TableCellContent;

import java.util.List;

public class TableCellContentImpl
    extends CellContentImpl
    implements TableCellContent
{

    /**
     * Both link lists stay null until their setter is called, and the setters keep the caller's
     * list itself rather than a copy.
     */
    private List<InternalLinkContent> internalLinks;

    private List<ExternalLinkContent> externalLinks;

    private final boolean hasInLinks;

    private final boolean hasOutLinks;

    /**
     * False until setHasDiscussions is called.
     */
    private boolean hasDiscussions;

    private final boolean deleted;
    
    private boolean echoInLinksOnly;

    private boolean echoOutLinksOnly;

    /**
     * Starts with no attribute values, so getAttributeValue throws until one is added.
     */
    public TableCellContentImpl( boolean hasInLinks, boolean hasOutLinks, boolean isDeleted, final boolean echoInLinksOnly, final boolean echoOutLinksOnly )
    {
        super();
        this.hasInLinks = hasInLinks;
        this.hasOutLinks = hasOutLinks;
        this.deleted = isDeleted;
        this.echoInLinksOnly = echoInLinksOnly;
        this.echoOutLinksOnly = echoOutLinksOnly;
        super.setCellWidth(0);
    }

    /**
     * Unlike the first constructor, this one leaves both echo-only flags at false and starts the
     * cell with the given attribute value.
     */
    public TableCellContentImpl( final AttributeValue attributeValue, boolean hasInLinks, boolean hasOutLinks, boolean isDeleted )
    {
        super();
        this.hasInLinks = hasInLinks;
        this.hasOutLinks = hasOutLinks;
        this.deleted = isDeleted;
        super.setCellWidth(0);
        // Added after super() has created the empty list, so the cell holds exactly this one
        // value.
        super.addAttributeValue(attributeValue);
    }
    
    public boolean hasInLinks()
    {
        return hasInLinks;
    }

    public boolean hasOutLinks()
    {
        return hasOutLinks;
    }

    public boolean hasDiscussions()
    {
        return hasDiscussions;
    }

    public void setHasDiscussions( boolean hasDiscussions )
    {
        this.hasDiscussions = hasDiscussions;
    }

    public void setInternalLinks( List<InternalLinkContent> links )
    {
        this.internalLinks = links;
    }

    public List<InternalLinkContent> getInternalLinks()
    {
        return internalLinks;
    }

    public void setExternalLinks( List<ExternalLinkContent> externalLinks )
    {
        this.externalLinks = externalLinks;
    }

    public List<ExternalLinkContent> getExternalLinks()
    {
        return externalLinks;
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
    
}
