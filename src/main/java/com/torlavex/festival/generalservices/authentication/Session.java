package com.torlavex.festival.generalservices.authentication;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Session</h1>
 * A user's open connection to a repository's data, which can be closed, kept alive, or suspended to be resumed
 * later from the context it returns.
 */
public interface Session {

    void close();

    /**
     * The context is serializable, so it can be kept apart from the session.
     */
    SessionContext suspend();

    void keepAlive();
}
