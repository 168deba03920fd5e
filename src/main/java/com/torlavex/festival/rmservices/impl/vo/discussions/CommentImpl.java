package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.Comment;

import java.util.Date;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A comment in a discussion. It adds only the body to the shared fields. Immutability holds only
 * as far as the DrmlValue it holds does, because the body is stored and returned without a copy.
 */
@ThreadSafe
@Immutable
public class CommentImpl 
    extends AbstractDiscussionsObject 
    implements Comment
{
    private final DrmlValue commentBody;

    /**
     * @param guid the Guid that uniquely identifies this comment
     * @param createdByUserName UserName of the user that created this comment
     * @param createdOn Date on which this comment was created
     * @param lastModifiedByUserName UserName of the user that last modified this comment
     * @param lastModifiedOn Date on which this comment was last modified 
     * @param createdAtVersion BaselineIndexType in which the comment was created
     * @param wasVersionCurrentAtCreation whether the version was the current one when the comment was created
     * @param commentBody Body DRML value for this comment
     */
    public CommentImpl (
            final Guid guid,
            final String createdByUserName,
            final Date createdOn,
            final String lastModifiedByUserName,
            final Date lastModifiedOn,
            final BaselineIndexType createdAtVersion,
            final boolean wasVersionCurrentAtCreation,
            final DrmlValue commentBody) {
        // The superclass clones both dates, so a null createdOn or lastModifiedOn fails here
        // before the body is stored.
        super(guid, createdByUserName, createdOn, lastModifiedByUserName, lastModifiedOn, createdAtVersion, wasVersionCurrentAtCreation);
        this.commentBody = commentBody;
    }

    /**
     * Retrieves the body of this comment.
     * 
     * @return the DRML value of the body of this Comment.
     */
    public DrmlValue getCommentBody (){ return this.commentBody; }



}
