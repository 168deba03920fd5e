package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;

import java.util.List;
import java.util.Map;

/**
 * The discussions on objects and their comments.
 */
public interface RmDiscussions {

    List<Discussion> getDiscussionsOnObject(Guid object);

    Discussion getDiscussion(Guid discussion);

    Comment getComment(Guid comment);

    /**
     * @return the new discussion's guid
     */
    Guid addDiscussionOnObject(Guid object, DrmlValue summary, DrmlValue firstComment,
            BaselineIndexType baselineIndex, long objectDataTimestamp);

    void deleteDiscussion(Guid discussion);

    /**
     * Opening, closing and commenting each add a comment. Each names the baseline index and data
     * timestamp of the object it was seen on.
     */
    void openDiscussion(Guid discussion, DrmlValue comment, BaselineIndexType baselineIndex, long dataTimestamp,
            Guid object);

    void closeDiscussion(Guid discussion, DrmlValue comment, BaselineIndexType baselineIndex, long dataTimestamp,
            Guid object);

    void addCommentToDiscussion(Guid discussion, DrmlValue comment, BaselineIndexType baselineIndex,
            long dataTimestamp, Guid object);

    /**
     * Whether each of the given live objects of a live document has discussions, as seen from the given baseline
     * (null: the live document).
     */
    Map<Guid, Boolean> getDiscussionsExistsIndicator(Guid liveDocument, List<Guid> liveObjects,
            BaselineIndexType pruneToBaselineIndex);
}
