package com.torlavex.festival.generalservices.transaction;

/**
 * \addtogroup GeneralServices
 *
 * <h1>TransactionResourceManager</h1>
 * Holds changes a service transaction makes: on commit they are written, then committed; on rollback they are
 * discarded.
 */
public interface TransactionResourceManager {

    /**
     * Called on every manager before any commitChanges.
     */
    void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;

    /**
     * Also called after a failed write or commit, so it must cope with changes that were written,
     * or even committed.
     */
    void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;

    /**
     * Called only after every manager's writeChanges has succeeded.
     */
    void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;
}
