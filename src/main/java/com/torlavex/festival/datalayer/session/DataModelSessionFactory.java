package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.generalservices.authentication.SessionFactory.SessionParameter;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Iterator;
import java.util.Map.Entry;

/**
 * The <code>DataModelSessionFactory</code> provides access to DataModelSessions
 */
public interface DataModelSessionFactory {

	/**
	 * Get a DataModelSession that will retrieve the DataModel information using the given {@code repositoryUrn}
	 *
	 * @param repositoryUrn
	 *            - to retrieve the session from the repository
	 * @param parameters
	 *            - to pass to the session factory
	 * @return - the DataModelSession to use
	 */
	public abstract DataModelSession getDataModelSession(Urn repositoryUrn, SessionParameter... parameters);

	/**
	 * Get a DataModelSession that will retrieve the DataModel information using the given {@code universalSessionId}
	 *
	 * @param universalSessionId - to retrieve the session from the universal session id
	 * @return - the DataModelSession to use
	 */
	public abstract DataModelSession getDataModelSession(String universalSessionId);

	/**
	 * Notify that the shared/cached DataModelSession should be discarded for the given {@code sessionIdentifier}
	 *
	 * @param sessionIdentifier
	 *            - the session identifier for which the Data Model caches will be discarded
	 */
	public abstract void discardDataModelCachesForSession(String sessionIdentifier);

	/**
	 * @return Iterator over the data model sessions
	 */
	Iterator<Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator();
}
