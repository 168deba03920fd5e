package com.torlavex.festival.dataaccess.manager;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.user.UserSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Keeps, for each user session, the identifiable objects its calls read from a repository (such as the comments of
 * the discussions it lists), so that a later call finds one by its guid. An object kept in a transaction is held
 * for the transaction until it commits and dropped if it rolls back. The repositories' discussions are changed by
 * their operations at once, so there are no changes to write.
 */
@ThreadSafe
public class IdentifiableObjectManagerImpl implements IdentifiableObjectManager
{
	/**
	 * Objects from committed transactions, per universal session identifier.
	 */
	private final ConcurrentHashMap<String, Map<Guid, Identifiable>> kept = new ConcurrentHashMap<String, Map<Guid, Identifiable>>();
	/**
	 * Objects kept in the current, uncommitted transaction, per universal session identifier.
	 */
	private final ConcurrentHashMap<String, Map<Guid, Identifiable>> pending = new ConcurrentHashMap<String, Map<Guid, Identifiable>>();

	/**
	 * Keeps the object for the current user session, from the end of the transaction it is read in.
	 */
	public void keep(Identifiable object)
	{
		// An object with the same guid as one already pending replaces it.
		objectsOf(pending, UserSession.getUserSessionContext().getUniversalSessionIdentifier()).put(object.getGuid(), object);
	}

	/**
	 * @return the object of that guid the current user session keeps, or null
	 */
	public Identifiable get(Guid guid)
	{
		String sessionId = UserSession.getUserSessionContext().getUniversalSessionIdentifier();
		Identifiable object = objectsOf(pending, sessionId).get(guid);
		// Pending objects are checked first, so one kept in the current transaction shadows a
		// committed object of the same guid. A lookup also creates empty maps for a session that
		// has none.
		return object != null ? object : objectsOf(kept, sessionId).get(guid);
	}

	/**
	 * Forgets what a user session keeps, at its end.
	 */
	public void discardSession(String sessionId)
	{
		// Both maps are cleared, so nothing of the session outlives it, committed or not.
		kept.remove(sessionId);
		pending.remove(sessionId);
	}

	/**
	 * Left empty because repository operations change discussions directly.
	 */
	public void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
	{
	}

	public void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
	{
		pending.remove(transactionContext.getUserSessionContext().getUniversalSessionIdentifier());
	}

	public void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
	{
		String sessionId = transactionContext.getUserSessionContext().getUniversalSessionIdentifier();
		// remove takes the pending map and clears its entry in one step; it is null when nothing
		// was kept in this transaction. putAll overwrites committed objects that have the same
		// guid.
		Map<Guid, Identifiable> objects = pending.remove(sessionId);
		if (objects != null)
			objectsOf(kept, sessionId).putAll(objects);
	}

	/**
	 * A session's calls run one at a time, under its lock, so its map needs no lock of its own.
	 */
	private static Map<Guid, Identifiable> objectsOf(ConcurrentHashMap<String, Map<Guid, Identifiable>> objects, String sessionId)
	{
		Map<Guid, Identifiable> sessionObjects = objects.get(sessionId);
		if (sessionObjects == null)
		{
			// putIfAbsent followed by get makes two threads that both miss end up with the same
			// map; the map that loses is dropped.
			objects.putIfAbsent(sessionId, new HashMap<Guid, Identifiable>());
			sessionObjects = objects.get(sessionId);
		}
		return sessionObjects;
	}
}
