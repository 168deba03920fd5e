/*
 * Keeps one DataModelSession per combination of universal session identifier, repository id and
 * user name in a concurrent map. The URN lookup builds that key from the current user session and
 * either returns the cached session or opens a new one. The other methods look up, close and
 * remove sessions by universal session identifier, or close all of them at shutdown. In each
 * removal path the session is closed before its key is taken out of the map.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.authentication.SessionFactory.SessionParameter;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.DWAShutdownAware;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The <code>DataModelSessionFactoryImpl</code> creates and caches DataModelSessions
 */
@ThreadSafe
@Immutable
public class DataModelSessionFactoryImpl implements DataModelSessionFactory, DWAShutdownAware
{
	/**
	 * The map itself is concurrent, but each DataModelSession it holds is marked not thread-safe.
	 */
	private final ConcurrentHashMap<DataModelSessionKey, DataModelSession>	dataModelSessionMap	= new ConcurrentHashMap<DataModelSessionKey, DataModelSession>();

	public DataModelSession getDataModelSession(Urn repositoryUrn, SessionParameter... params)
	{
		UserSessionContext userSessionContext = UserSession.getUserSessionContext();

		long start = System.currentTimeMillis();
		try
		{
			DataModelSession dataModelSession;

			// For user name u on repository r within universal session s, this key prints as u@s@r
			// and matches only a key with all three equal.
			DataModelSessionKey cacheKey = new DataModelSessionKey(userSessionContext.getUniversalSessionIdentifier(), repositoryUrn.getRepositoryId(),UserSession.getUserNameForUrn(repositoryUrn));
			if ((dataModelSession = getDataModelSessionFromCache(cacheKey)) != null)
			{
				LogSystem.debug(this.getClass(), "cache hit {0}", cacheKey);
				return dataModelSession;
			}
			LogSystem.debug(this.getClass(), "cache miss {0}", cacheKey);

		    // On a miss the session is opened without holding any lock, so two threads can each
		    // open one for the same key.
		    dataModelSession = createDataModelSession(repositoryUrn, params);

		    // putIfAbsent keeps whichever session was stored first, and the get below returns that
		    // stored one, so every caller for a key receives the same instance.
		    dataModelSessionMap.putIfAbsent(cacheKey, dataModelSession);

			return dataModelSessionMap.get(cacheKey);
		}
		catch (Throwable t)
		{
			// Any failure is printed and replaced by an InternalError that has no message and no
			// cause.
			t.printStackTrace();
			throw new InternalError();
		} finally
		{
			// Runs on hits, misses and failures alike, logging the elapsed milliseconds.
			LogSystem.debug(this.getClass(), "completed data model lookup - duration {0} (ms) : ",
					(System.currentTimeMillis()-start));
		}
	}

	/**
	 * Opens a new session without reading or updating the cache.
	 */
	public DataModelSession createDataModelSession(Urn repositoryUrn, SessionParameter... params)
	{
	    return new DataModelSession(repositoryUrn, params);
	}

	public DataModelSession getDataModelSessionFromCache(DataModelSessionKey cacheKey)
	{
		LogSystem.debug(this.getClass(), "looking for a DataModelSession to cache using {0}", cacheKey);
		return dataModelSessionMap.get(cacheKey);
	}

	/**
	 * Iterates the live entry set; ConcurrentHashMap iterators never throw
	 * ConcurrentModificationException and may or may not reflect later changes.
	 */
	public Iterator<Entry<DataModelSessionKey, DataModelSession>> getDataModelSessionIterator()
	{
		return dataModelSessionMap.entrySet().iterator();
	}

	public void addDataModelSessionToCache(DataModelSessionKey cacheKey, DataModelSession dataModelSession)
	{
		LogSystem.debug(this.getClass(), "adding {0} to cache using {1}", dataModelSession, cacheKey);
		// Unlike the putIfAbsent in getDataModelSession, put replaces any session already stored
		// under the key.
		dataModelSessionMap.put(cacheKey, dataModelSession);
	}

	public void removeDataModelSessionFromCache(DataModelSessionKey cacheKey)
	{
		LogSystem.debug(this.getClass(), "removing dataModelSesion from cache using {0}", cacheKey);
		dataModelSessionMap.remove(cacheKey);
	}

	@Override
    public void shutdown()
    {
        if (null != dataModelSessionMap.keySet())
        {
            // Removing entries during this loop is allowed by ConcurrentHashMap's weakly
            // consistent key iterator.
            for (Iterator<DataModelSessionKey> cacheKeys = dataModelSessionMap.keySet().iterator(); cacheKeys.hasNext();)
            {
                DataModelSessionKey cacheKey = cacheKeys.next();
                DataModelSession dataModelSession = getDataModelSessionFromCache(cacheKey);
                LogSystem.debug(this.getClass(), "closing down DataModelSession: {0}", dataModelSession);
                dataModelSession.close();
                removeDataModelSessionFromCache(cacheKey);
            }
        }
    }

	/**
	 * Scans every key because the map is keyed on all three fields, so each session for this
	 * universal session is closed and removed, across all repositories and users.
	 */
	public void discardDataModelCachesForSession(String sessionIdentifier)
	{
		for (Iterator<DataModelSessionKey> cacheKeys = dataModelSessionMap.keySet().iterator(); cacheKeys.hasNext();)
		{
			DataModelSessionKey cacheKey = cacheKeys.next();
			if (cacheKey.universalSession.equals(sessionIdentifier))
			{
				DataModelSession dataModelSession = getDataModelSessionFromCache(cacheKey);
				LogSystem.debug(this.getClass(), "closing down DataModelSession: {0}", dataModelSession);
				dataModelSession.close();
				removeDataModelSessionFromCache(cacheKey);
			}
		}

	}

	/**
	 * Returns the single cached session for the identifier, or null if there is none. For example,
	 * if two keys share the identifier but name different repositories, the second match throws
	 * MULTIPLE_DATA_MODELS_UNSUPPORTED.
	 */
	public DataModelSession getDataModelSession(String sessionIdentifier)
	{
		DataModelSession dataModelSession = null;
		for (Iterator<DataModelSessionKey> cacheKeys = dataModelSessionMap.keySet().iterator(); cacheKeys.hasNext();)
		{
			DataModelSessionKey cacheKey = cacheKeys.next();
			if (cacheKey.universalSession.equals(sessionIdentifier))
			{
				if (dataModelSession != null )
				{
					throw new DataModelException(DataModelException.Reason.MULTIPLE_DATA_MODELS_UNSUPPORTED);
				}
				dataModelSession = getDataModelSessionFromCache(cacheKey);
				LogSystem.debug(this.getClass(), "Getting the DataModelSession: {0}", dataModelSession);
			}
		}

		return dataModelSession;
	}

	/**
	 * Map key whose three fields are assigned only in the constructor; equality requires all three
	 * strings to be equal.
	 */
	public static @ThreadSafe
    class DataModelSessionKey
	{
		private static final long	serialVersionUID	= 1L;
		private String	universalSession;
		private String	repositoryId;
		private String userName;

		public DataModelSessionKey(String universalSession, String repositoryId, String userName)
		{
			super();
			this.universalSession = universalSession;
			this.repositoryId = repositoryId;
			this.userName = userName;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (null == obj)
				return false;
			if (obj instanceof DataModelSessionKey)
			{
				return ((DataModelSessionKey)obj).universalSession.equals(universalSession)
				&&((DataModelSessionKey)obj).repositoryId.equals(repositoryId)
				&&((DataModelSessionKey)obj).userName.equals(userName);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// XOR of the three string hashes. equals compares the same three fields, so equal keys
			// always hash alike.
			int result = repositoryId.hashCode();
			result = result ^ universalSession.hashCode();
			result = result ^ userName.hashCode();
			return result;
		}

		@Override
		public String toString()
		{
			// Builds userName@universalSession@repositoryId for log messages.
			StringBuffer sb = new StringBuffer();
			sb.append(userName);
			sb.append("@");
			sb.append(universalSession);
			sb.append("@");
			sb.append(repositoryId);
			return sb.toString();
		}

		public String getUniversalSession()
		{
			return universalSession;
		}

	}

}
