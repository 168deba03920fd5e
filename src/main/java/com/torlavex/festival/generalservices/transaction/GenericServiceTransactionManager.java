/*
 * Makes the services' Spring transactions work per user session. The transaction's context is
 * bound to the thread as a resource keyed by this manager, and its active flag tells Spring to
 * join instead of starting another. Beginning takes the session lock before anything else; commit
 * and rollback walk the resource managers in list order; cleanup unbinds the context and releases
 * the lock, so each lock taken by a begin is released once.
 */
package com.torlavex.festival.generalservices.transaction;

import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.CacheHandler;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * \addtogroup GeneralServices
 *
 * <h1>GenericServiceTransactionManager</h1>
 * The transactions of the services, one per call into them. Beginning one takes the lock of the current user
 * session and applies the data changes queued for the session; committing writes, then commits, the changes of
 * each TransactionResourceManager; rolling back (also after a failed commit) discards them; the session's lock is
 * released at the end. A transaction already running on the thread is joined.
 */
public class GenericServiceTransactionManager extends AbstractPlatformTransactionManager {

    private static final long serialVersionUID = 1L;

    /**
     * How long a transaction waits for its session's lock when it gives no timeout of its own.
     */
    private static final int DEFAULT_LOCK_WAIT_SECONDS = 30;

    /**
     * List order is the order of writing, committing and discarding; the setter replaces the list
     * whole.
     */
    private List<TransactionResourceManager> transactionResourceManagers = new ArrayList<TransactionResourceManager>();
    /**
     * Only the handlers that say they are session based receive the queued changes at begin.
     */
    private List<CacheHandler> cacheHandlers = new ArrayList<CacheHandler>();

    public GenericServiceTransactionManager() {
        // With this set, Spring calls doRollback when doCommit throws, so changes already written
        // by earlier resource managers are discarded.
        setRollbackOnCommitFailure(true);
    }

    public void setTransactionResourceManagers(List<TransactionResourceManager> transactionResourceManagers) {
        this.transactionResourceManagers = transactionResourceManagers;
    }

    public void setCacheHandlers(List<CacheHandler> cacheHandlers) {
        this.cacheHandlers = cacheHandlers;
    }

    public List<CacheHandler> getCacheHandlers() {
        return cacheHandlers;
    }

    @Override
    protected Object doGetTransaction() {
        // A context already bound to the thread is returned so isExistingTransaction sees it
        // active and the call joins; otherwise a fresh, inactive context captures the current user
        // session context, which may be null and is checked in doBegin.
        GenericServiceTransactionContext context =
            (GenericServiceTransactionContext) TransactionSynchronizationManager.getResource(this);
        return context != null ? context : new GenericServiceTransactionContext(UserSession.getUserSessionContext());
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        // The flag is set only at the end of a successful doBegin and cleared in cleanup.
        return ((GenericServiceTransactionContext) transaction).active;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        GenericServiceTransactionContext context = (GenericServiceTransactionContext) transaction;
        if (context.userSessionContext == null) {
            throw new CannotCreateTransactionException("no user session to begin a transaction in");
        }
        String sessionId = context.userSessionContext.getUniversalSessionIdentifier();
        int timeout = determineTimeout(definition);
        // A definition giving 10 seconds waits 10; one giving none, with no default timeout set on
        // the manager, resolves to TIMEOUT_DEFAULT and waits 30.
        if (!UserSession.acquireSessionLock(sessionId,
            timeout == TransactionDefinition.TIMEOUT_DEFAULT ? DEFAULT_LOCK_WAIT_SECONDS : timeout, TimeUnit.SECONDS)) {
            throw new CannotCreateTransactionException("the session " + sessionId + " is busy");
        }
        try {
            // The changes are applied while the session's lock is held.
            List<BaseDataChange> changes = UserSession.takeChangesForSession(sessionId);
            if (!changes.isEmpty()) {
                LogSystem.debug(getClass(), "applying {0} data changes to session {1}", changes.size(), sessionId);
                for (CacheHandler cacheHandler : cacheHandlers) {
                    if (cacheHandler.isSessionBased()) {
                        cacheHandler.applyChangesToSession(changes, sessionId);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Spring does not call doCleanupAfterCompletion for a begin that threw, so the lock
            // must be released here or the session stays locked.
            UserSession.releaseSessionLock(sessionId);
            throw e;
        }
        // Marked active and bound only once every step has succeeded, so a failed begin leaves
        // nothing on the thread.
        context.active = true;
        TransactionSynchronizationManager.bindResource(this, context);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        GenericServiceTransactionContext context = (GenericServiceTransactionContext) status.getTransaction();
        // Tracks the manager being called so the exception can name the one that failed; it stays
        // null only when the list is empty and nothing can throw.
        TransactionResourceManager current = null;
        try {
            // Every manager writes before any commits, so a failed write stops the commit before
            // any manager has committed.
            for (TransactionResourceManager resourceManager : transactionResourceManagers) {
                current = resourceManager;
                resourceManager.writeChanges(context);
            }
            for (TransactionResourceManager resourceManager : transactionResourceManagers) {
                current = resourceManager;
                resourceManager.commitChanges(context);
            }
        } catch (Throwable t) {
            // Catching Throwable wraps errors as well; the TransactionSystemException leads Spring
            // into doRollback.
            throw new TransactionSystemException("committing the changes of " + current + " failed", t);
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        GenericServiceTransactionContext context = (GenericServiceTransactionContext) status.getTransaction();
        TransactionResourceManager current = null;
        try {
            // Discarding stops at the first manager that fails, so the managers after it are not
            // asked to discard.
            for (TransactionResourceManager resourceManager : transactionResourceManagers) {
                current = resourceManager;
                resourceManager.discardChanges(context);
            }
        } catch (Throwable t) {
            throw new TransactionSystemException("discarding the changes of " + current + " failed", t);
        }
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        GenericServiceTransactionContext context = (GenericServiceTransactionContext) transaction;
        // Spring calls this only for the transaction that began, not for joined ones, so unbinding
        // and releasing happen once per doBegin.
        TransactionSynchronizationManager.unbindResource(this);
        context.active = false;
        // userSessionContext is not null here, because doBegin refuses to start without it.
        UserSession.releaseSessionLock(context.userSessionContext.getUniversalSessionIdentifier());
    }

    /**
     * A transaction of the services: the user session it works for.
     */
    public static class GenericServiceTransactionContext {

        private final UserSessionContext userSessionContext;
        /**
         * The flag isExistingTransaction reads; false until doBegin succeeds and again after
         * cleanup.
         */
        private boolean active;

        GenericServiceTransactionContext(UserSessionContext userSessionContext) {
            this.userSessionContext = userSessionContext;
        }

        public UserSessionContext getUserSessionContext() {
            return userSessionContext;
        }
    }
}
