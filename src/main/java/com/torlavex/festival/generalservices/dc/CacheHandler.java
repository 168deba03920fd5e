package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.authentication.Session;

import java.util.List;

/**
 * \addtogroup GeneralServices
 *
 * <h1>CacheHandler</h1>
 * Applies the data changes a server reports to the caches it handles. A session-based handler queues them for
 * each session, to be applied when the session is next entered.
 */
public interface CacheHandler {

    /**
     * A session-based handler applies nothing when changes arrive; they reach a session's caches
     * only through applyChangesToSession.
     */
    boolean isSessionBased();

    /**
     * Takes changes as they are reported.
     */
    void performDataChanges(List<BaseDataChange> changes);

    /**
     * Applies changes to the caches of one session; the caller holds the session's lock.
     */
    void applyChangesToSession(List<BaseDataChange> changes, String sessionId);

    /**
     * Marks all that the session has cached as stale.
     */
    void invalidateSession(String sessionId);

    /**
     * @return the data session of the user session with this id, or null
     */
    Session getDataModelSession(String universalSessionId);
}
