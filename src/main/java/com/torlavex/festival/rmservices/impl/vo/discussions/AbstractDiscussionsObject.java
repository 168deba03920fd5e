package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Base for discussion value objects. Every field is final and the two Dates are copied on the way
 * in and out, so a caller holding a Date it passed in or got back cannot change this object's
 * state.
 */
@ThreadSafe
@Immutable
public abstract class AbstractDiscussionsObject
{
    private final String createdByUserName;
    private final Date createdOn;
    private final String lastModifiedByUserName;
    private final Date lastModifiedOn;
    private final BaselineIndexType createdAtVersion;
    private final boolean wasVersionCurrentAtCreation;
    private final Guid guid;
    


    /**
     * @param guid the Guid that uniquely identifies this object
     * @param createdByUserName UserName of the user that created this object
     * @param createdOn Date on which this object was created
     * @param lastModifiedByUserName UserName of the user that last modified this object
     * @param lastModifiedOn Date on which this object was last modified 
     * @param createdAtVersion BaselineIndexType in which this object was created
     * @param wasVersionCurrentAtCreation whether the version was the current one when this object was created
     */
    public AbstractDiscussionsObject (final Guid guid,
            final String createdByUserName,
            final Date createdOn,
            final String lastModifiedByUserName,
            final Date lastModifiedOn,
            final BaselineIndexType createdAtVersion,
            final boolean wasVersionCurrentAtCreation) {
        this.createdByUserName = createdByUserName;
        // Cloning means a null createdOn or lastModifiedOn throws NullPointerException here, so
        // both dates are required. The other arguments may be null.
        this.createdOn = (Date) createdOn.clone();
        this.lastModifiedByUserName = lastModifiedByUserName;
        // A defensive copy is needed because Date is mutable. Storing the caller's instance would
        // let later setTime calls change this object.
        this.lastModifiedOn = (Date) lastModifiedOn.clone();
        this.createdAtVersion = createdAtVersion;
        this.wasVersionCurrentAtCreation = wasVersionCurrentAtCreation;
        this.guid = guid;
    }

    /**
     * Gets the user name of the user who created this object.
     * 
     * @return  The user name of the user who created this object.
     */
    public String getCreatedByUserName (){ return this.createdByUserName; }

    /**
     * Gets the date when this object was created.
     * 
     * @return  A copy of the date when this object was created.
     */
    public Date getCreatedOn (){ return (Date) this.createdOn.clone(); }

    /**
     * Gets the user name of the user who last modified this object.
     * 
     * @return  The user name of the user who last modified this object.
     */
    public String getLastModifiedByUserName (){ return this.lastModifiedByUserName; }

    /**
     * Gets the date when this object was last modified.
     * 
     * @return  A copy of the date when this object was last modified.
     */
    public Date getLastModifiedOn (){ return (Date) this.lastModifiedOn.clone(); }
    
    /**
     * Gets the index of the baseline in which this discussions object was created.
     * 
     * @return index of the baseline in which this object was created.
     */
    public BaselineIndexType getCreatedAtVersion(){ return this.createdAtVersion; }
    
    /**
     * Indicates whether the version in which this object was created was
     * the current version at that time.
     * 
     * @return whether the version was the current one when this object was created.
     */
    public boolean wasVersionCurrentAtCreation(){ return this.wasVersionCurrentAtCreation; }

    /**
     * Returns the Guid of this object, which uniquely identifies it.
     * 
     * @return the Guid of this object, which uniquely identifies it.
     */
    public Guid getGuid() {
        return guid;
    }
}
