package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A discussion holds its comments by Guid only, not as Comment objects. The Guid list is copied
 * and wrapped, so the only mutable state reachable from outside is the summary DrmlValue.
 */
@ThreadSafe
@Immutable
public class DiscussionImpl 
    extends AbstractDiscussionsObject 
    implements Discussion
{
    private final boolean hasChangeStatusPermissions;
    private final List<Guid> comments;
    private final DrmlValue summary;
    private final boolean closed;

    /**
     * @param guid the Guid that uniquely identifies this discussion
     * @param createdByUserName UserName of the user that created this discussion
     * @param createdOn Date on which this discussion was created
     * @param lastModifiedByUserName UserName of the user that last modified this discussion
     * @param lastModifiedOn Date on which this discussion was last modified 
     * @param createdAtVersion BaselineIndexType in which the discussion was created
     * @param wasVersionCurrentAtCreation whether the version was the current one when the discussion was created
     * @param hasChangeStatusPermissions whether the current logged in user has permissions to change the status of the discussion
     * @param comments Comment Guids for this discussion
     * @param summary Summary DRML value for this discussion
     * @param closed whether the discussion is closed
     */
    public DiscussionImpl (
            final Guid guid,
            final String createdByUserName,
            final Date createdOn,
            final String lastModifiedByUserName,
            final Date lastModifiedOn,
            final BaselineIndexType createdAtVersion,
            final boolean wasVersionCurrentAtCreation,
            final boolean hasChangeStatusPermissions,
            final List<Guid> comments,
            final DrmlValue summary,
            final boolean closed)
    {
        super(guid, createdByUserName, createdOn, lastModifiedByUserName, lastModifiedOn, createdAtVersion, wasVersionCurrentAtCreation);
        // This flag reflects the user logged in when the object was built. It is not a property of
        // the discussion itself, so a cached instance should not be shown to a different user.
        this.hasChangeStatusPermissions = hasChangeStatusPermissions;
        
        //save a copy of the list
        this.comments = Collections.unmodifiableList(new ArrayList<Guid>(comments));
        
        // The summary is stored as given, without a copy.
        this.summary = summary;
        this.closed = closed;
    }


    /**
     * Gets the list of Comment Guids contained in the discussion.
     * 
     * @return the unmodifiable list of Comment Guids contained in the discussion.
     */
    public List<Guid> getComments (){ return this.comments; }

    /**
     * Gets the summary of the discussion.
     * 
     * @return the summary of the discussion.
     */
    public DrmlValue getSummary (){ return this.summary; }

    /**
     * Gets a flag indicating whether the Discussion is closed.
     * 
     * @return <code>true</code> if the Discussion is closed, and
     *         <code>false</code> if it is not closed.
     */
    public boolean isClosed (){ return this.closed; }

    /**
     * Gets a flag indicating whether the logged in user has permission to open or close the discussion  
     * 
     * @return <code>true</code> the logged in user has permission to open or close the discussion  
     *         <code>false</code> otherwise
     */
    public boolean canChangeStatus (){ return this.hasChangeStatusPermissions; }


}
