package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.drml.DrmlValue;

/**
 * A comment in a discussion.
 */
public interface Comment extends DiscussionsObject {

    /**
     * Turned into plain text when it is written to the client.
     */
    DrmlValue getCommentBody();
}
