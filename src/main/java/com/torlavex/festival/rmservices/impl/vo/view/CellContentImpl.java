/*
 * Holds one view cell as a growable list of attribute values plus a width, Guid, Urn and object
 * data timestamp that callers fill in through setters after construction. The three constructors
 * differ only in how they seed the list, and every path leaves the width at 0.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.view.CellContent;

import java.util.ArrayList;
import java.util.List;

public class CellContentImpl
    implements CellContent
{
    public static final long serialVersionUID = 1L;

    private int width;
    
    private List<AttributeValue> attributeValues;
    
    private Guid guid;
    
    private Urn urn;
    
    /**
     * Stays -1 until setObjectDataTimestamp is called.
     */
    private long objectDataTimestamp = -1;
    
    public CellContentImpl ()
    {
        attributeValues = new ArrayList<AttributeValue> ();
        width = 0;
    }

    public CellContentImpl ( final AttributeValue attributeValue )
    {
        attributeValues = new ArrayList<AttributeValue> ();
        width = 0;
        attributeValues.add (attributeValue);
    }

    /**
     * Copies the given values into a list of its own, so later changes to the caller's list do not
     * reach this cell; a null list makes addAll throw NullPointerException.
     */
    public CellContentImpl ( final List<AttributeValue> attributeValues )
    {
        this.attributeValues = new ArrayList<AttributeValue> ();
        this.attributeValues.addAll(attributeValues);
    }


    public void addAttributeValue (AttributeValue attributeValue)
    {
        this.attributeValues.add(attributeValue);
    }

    /**
     * True only for two or more values; an empty or single-value cell gives false.
     */
    public boolean hasMultiAttributes ()
    {
        return (this.attributeValues.size() > 1);
    }

    /**
     * Returns the first value, so an empty cell, such as one from the no-argument constructor,
     * throws IndexOutOfBoundsException.
     */
    public AttributeValue getAttributeValue ()
    {
        return attributeValues.get(0);
    }

    public List<AttributeValue> getAttributeValues ()
    {
        return this.attributeValues;
    }

    public int getCellWidth ()
    {
        return width;
    }

    public void setCellWidth (int width)
    {
        this.width = width;
    }
    
    public Guid getCellGuid ()
    {
        return guid;
    }

    public void setCellGuid (Guid guid)
    {
        this.guid = guid;
    }
    
    public void setObjectDataTimestamp (long timestamp)
    {
        this.objectDataTimestamp = timestamp;
    }

    public long getObjectDataTimestamp ()
    {
        return this.objectDataTimestamp;
    }

    public void setCellUrn (Urn urn)
    {
        this.urn = urn;
    }

    public Urn getCellUrn ()
    {
        return this.urn;
    }
}
