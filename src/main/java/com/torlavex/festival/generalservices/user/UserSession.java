package com.torlavex.festival.generalservices.user;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * \addtogroup GeneralServices
 *
 * <h1>UserSession</h1>
 * The user session the current thread works for: the one bound to the thread, else the principal of the request's
 * authentication. Each session has a lock that one thread at a time holds while it works on the session's data,
 * and a queue of data changes reported while it was busy, to apply when it is next entered.
 */
public final class UserSession {

    /**
     * A bound context comes before the security context. Pooled threads keep ThreadLocal values,
     * so unbind with null when the work is done.
     */
    private static final ThreadLocal<UserSessionContext> boundContext = new ThreadLocal<UserSessionContext>();
    private static final ConcurrentMap<String, ReentrantLock> sessionLocks = new ConcurrentHashMap<String, ReentrantLock>();
    /**
     * A plain HashMap: only the two synchronized methods below touch it.
     */
    private static final Map<String, List<BaseDataChange>> pendingChanges = new HashMap<String, List<BaseDataChange>>();

    private UserSession() {
    }

    /**
     * @return the session the current thread works for, or null if there is none
     */
    public static UserSessionContext getUserSessionContext() {
        UserSessionContext context = boundContext.get();
        if (context != null) {
            return context;
        }
        // Falls back to the Spring Security principal of the request when that principal is a
        // UserSessionContext.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof UserSessionContext) {
            return (UserSessionContext) authentication.getPrincipal();
        }
        return null;
    }

    /**
     * Binds a session to the current thread, or unbinds it with null.
     */
    public static void setUserSessionContext(UserSessionContext context) {
        if (context == null) {
            boundContext.remove();
        } else {
            boundContext.set(context);
        }
    }

    public static String getUserNameForUrn(Urn repositoryUrn) {
        Credentials credentials = findCredentials(repositoryUrn);
        return credentials == null ? null : credentials.getUsername();
    }

    public static String getPasswordForUrn(Urn repositoryUrn) {
        Credentials credentials = findCredentials(repositoryUrn);
        return credentials == null ? null : credentials.getPassword();
    }

    private static Credentials findCredentials(Urn repositoryUrn) {
        UserSessionContext context = getUserSessionContext();
        if (context != null) {
            for (Credentials credentials : context.getCredentials()) {
                // Credentials match on repository id alone, and the first match is used.
                if (credentials.getRepositoryUrn().getRepositoryId().equals(repositoryUrn.getRepositoryId())) {
                    return credentials;
                }
            }
        }
        return null;
    }

    private static ReentrantLock getSessionLock(String sessionId) {
        ReentrantLock lock = sessionLocks.get(sessionId);
        if (lock == null) {
            // putIfAbsent then get, so threads that race here all end up with the same lock.
            sessionLocks.putIfAbsent(sessionId, new ReentrantLock());
            lock = sessionLocks.get(sessionId);
        }
        return lock;
    }

    /**
     * @return true if the current thread now holds the session's lock
     */
    public static boolean acquireSessionLock(String sessionId, long timeout, TimeUnit unit) {
        try {
            // ReentrantLock: a thread that already holds the lock gets it again at once.
            return getSessionLock(sessionId).tryLock(timeout, unit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void releaseSessionLock(String sessionId) {
        ReentrantLock lock = getSessionLock(sessionId);
        // A thread that doesn't hold the lock gets no IllegalMonitorStateException; the call does
        // nothing.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Asserts that the current thread holds the lock of the session it works for.
     */
    public static void assertSessionLockOwned() {
        // Evaluated only with assertions enabled, and it needs a current session.
        assert getSessionLock(getUserSessionContext().getUniversalSessionIdentifier()).isHeldByCurrentThread()
            : "the session lock is not held";
    }

    /**
     * Queues data changes to apply to the session's caches when it is next entered.
     */
    public static synchronized void addChangesToSession(List<BaseDataChange> changes, String sessionId) {
        List<BaseDataChange> queue = pendingChanges.get(sessionId);
        if (queue == null) {
            queue = new ArrayList<BaseDataChange>();
            pendingChanges.put(sessionId, queue);
        }
        // Appended after changes already queued, so they are applied in the order reported.
        queue.addAll(changes);
    }

    /**
     * @return the changes queued for the session, which are no longer queued
     */
    public static synchronized List<BaseDataChange> takeChangesForSession(String sessionId) {
        List<BaseDataChange> queue = pendingChanges.remove(sessionId);
        // Never null: an empty list when nothing is queued.
        return queue == null ? new ArrayList<BaseDataChange>(0) : queue;
    }
}
