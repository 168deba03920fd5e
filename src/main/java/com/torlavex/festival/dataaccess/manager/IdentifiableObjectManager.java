package com.torlavex.festival.dataaccess.manager;

import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;

/**
 * Keeps the identifiable objects (such as discussions) a transaction changes, and writes, discards or commits
 * those changes with it.
 */
public interface IdentifiableObjectManager
{
	/**
	 * Each call is given the context of the transaction being ended, from which an implementation
	 * can reach the user session.
	 */
	public void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;

	public void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;

	public void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable;
}
