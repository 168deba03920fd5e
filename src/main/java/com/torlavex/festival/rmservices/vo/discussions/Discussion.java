package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * A discussion on an object: its summary, its comments in order, and whether it is closed.
 */
public interface Discussion extends DiscussionsObject {

    /**
     * Comment guids in order, each fetched separately. A null list is written as a comment count
     * of zero.
     */
    List<Guid> getComments();

    DrmlValue getSummary();

    boolean isClosed();

    /**
     * @return whether the current user may close or reopen it
     */
    boolean canChangeStatus();
}
