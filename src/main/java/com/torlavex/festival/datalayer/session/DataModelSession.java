/*
 * Opens and holds one connection to a data model repository. Either constructor builds a server
 * interface and fixes the home database guid, then creates the type system manager, data object
 * manager and utilities over that same interface. The home database object is created lazily by
 * getRootDatabase and registered as a permanent object with the data object manager;
 * getDataModelUtilities forces that creation first. close and suspend both unregister that
 * database, drop the managers and mark the session closed, and suspend also captures a context
 * from which the second constructor rebuilds an equivalent session. Every public method except
 * keepAlive checks, directly or through getRootDatabase, that the caller owns the user session
 * lock.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.DataModelUtilitiesImpl;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.impl.data.DataObjectManager;
import com.torlavex.festival.datamodel.impl.data.DataObjectManagerImp;
import com.torlavex.festival.datamodel.impl.data.DatabaseImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.authentication.Session;
import com.torlavex.festival.generalservices.authentication.SessionContext;
import com.torlavex.festival.generalservices.authentication.SessionFactory.SessionParameter;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;

import net.jcip.annotations.NotThreadSafe;

/**
 * Provides access to top level components of the Data Model
 */
@NotThreadSafe
public class DataModelSession implements Session {
	/**
	 * Set by either constructor. close calls close on it and then nulls it, while suspend nulls it
	 * after taking its server context, without closing it.
	 */
	private ServerInterface serverInterface;
	/**
	 * Created lazily by getRootDatabase and null again after close or suspend.
	 */
	private Database homeDatabase = null;
	private DataModelUtilities dataModelUtilities = null;
	private TypeSystemManager typeSystemManager;
	private DataObjectManager dataObjectManager;

	/**
	 * Comes from the server's root nodes on a fresh open or from the context on resume; suspend
	 * overwrites it with the live database's guid before saving it.
	 */
	private Guid databaseGuid;
	/**
	 * Kept only so that suspend can hand the same parameters to the resumed session.
	 */
	private SessionParameter[] sessionParameters;
	/**
	 * Once false after close or suspend, close, suspend, keepAlive and getRootDatabase all throw
	 * INVALID_SESSION_STATE.
	 */
	private boolean isOpen;

	/**
	 * Opens a fresh session. The URL, user name and password are all looked up from the repository
	 * URN, and the repository id parsed from that URL selects the server interface factory.
	 */
	public DataModelSession(Urn repositoryUrn, SessionParameter... params)
	{
		// A null varargs array becomes an empty one, so the managers and a later suspend get an
		// array.
		if (params == null) {
			params = new SessionParameter[0];
		}
		String serverUrl = UrnUtils.getUrlFromUrn(repositoryUrn);
		String username = UserSession.getUserNameForUrn(repositoryUrn);
		String password = UserSession.getPasswordForUrn(repositoryUrn);
		LogSystem.debug(this.getClass(), "DataModelSession created for:{0} ({1})", username, serverUrl);

		String repositoryId = UrnUtils.getRepositoryFromUrl(serverUrl);
		serverInterface = ServerInterfaceFactory.getFactory(repositoryId).makeServerInterface(repositoryId,
																									username,
																									password);
		databaseGuid = serverInterface.getDatabaseRootNodes();

		// The managers take both the server interface and the database guid, so this call must
		// come after both are set.
		setupManagers(params);
		isOpen = true;
	}

	/**
	 * Resumes from a context made by suspend: the server interface is rebuilt from the saved
	 * server context instead of credentials, and the saved guid and parameters are reused.
	 */
	public DataModelSession(DataModelSessionContext context)
	{
		LogSystem.info(this.getClass(),  "Resuming session: {0}", context);
		ServerContext serverContext = context.getServerContext();
		String repositoryId = UrnUtils.getRepositoryFromUrl(serverContext.getUrl());
		ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryId);
		serverInterface = factory.makeServerInterface(serverContext,repositoryId);
		databaseGuid = context.getHomeDatabaseGuid();
		setupManagers(context.getSessionParameters());
		isOpen = true;
	}

	/**
	 * Shared by both constructors. The type system manager is built first because the data object
	 * manager takes it as an argument.
	 */
	private void setupManagers(SessionParameter[] params)
	{
		sessionParameters = params;
		typeSystemManager = new TypeSystemManager(serverInterface, databaseGuid,params);
		dataObjectManager = new DataObjectManagerImp(serverInterface, typeSystemManager,params);
		dataModelUtilities = new DataModelUtilitiesImpl(serverInterface);
	}

	/*
	 * Releases the session's resources and closes the server interface
	 */
	public void close()
	{
		UserSession.assertSessionLockOwned();
		if (!isOpen)
			throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_SESSION_STATE);
		// The database is unregistered while the data object manager still exists, before it is
		// dropped below.
		if(homeDatabase != null)
			dataObjectManager.removePermanentObject(homeDatabase);
		homeDatabase = null;
		dataObjectManager = null;
		typeSystemManager = null;
		// Unlike suspend, close ends the server interface itself.
		serverInterface.close();
		serverInterface = null;
		isOpen = false;
	}

	/**
	 * Throws INVALID_SESSION_STATE, through getRootDatabase, if the session is closed or
	 * suspended.
	 */
	public DataModelUtilities getDataModelUtilities() {
		// The utilities build objects with the session's type system, which is read with the home database.
		getRootDatabase();
		return dataModelUtilities;
	}

	public SessionContext suspend()
	{
		UserSession.assertSessionLockOwned();
		if (!isOpen) {
			throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_SESSION_STATE);
		}
		DataModelSessionContext sessionContext = new DataModelSessionContext();
		// The server interface is suspended before the fields are cleared, and its context is what
		// the resuming constructor hands to the factory.
		ServerContext serverContext = serverInterface.suspend();
		sessionContext.setServerContext(serverContext);

		if(homeDatabase != null)
		{
			dataObjectManager.removePermanentObject(homeDatabase);
			databaseGuid = homeDatabase.getGuid(); // save before clearing below
		}
		// If getRootDatabase was never called, the guid chosen at open or resume is saved
		// unchanged.
		sessionContext.setHomeDatabaseGuid(databaseGuid);
		sessionContext.setSessionParameters(sessionParameters);

		homeDatabase = null;
		dataObjectManager = null;
		typeSystemManager = null;
		serverInterface = null;

		isOpen = false;
		return sessionContext;
	}

    /**
     * Checks only that the session is open and does not assert the session lock.
     */
    public void keepAlive()
    {
        if (!isOpen)
            throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_SESSION_STATE);
        serverInterface.keepAlive();
    }

	public Database getRootDatabase()
	{
		UserSession.assertSessionLockOwned();
		// Make sure that the session has been opened properly.
		if (!isOpen)
			throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_SESSION_STATE);

		// Lazy creation of the object.
		if (homeDatabase == null) {
			// Make a new Database and setup its defining properties.
			homeDatabase = new DatabaseImp(databaseGuid, dataObjectManager, typeSystemManager);

			// Tell the server interface to complete the database info.
			serverInterface.setupHomeDatabase(homeDatabase);
			serverInterface.updateBaseInformation(homeDatabase);

			// Register the database as a permanent object.
			dataObjectManager.addPermanentObject(homeDatabase);
			// Type system synchronisation runs only when the database is first created, and only
			// if the server interface asks for it.
			if (serverInterface.needsSyncOnInit()) {
				typeSystemManager.synchronize();
			}
		}
		return homeDatabase;
	}

	/**
	 * Delegates to the data object manager with the saved revision; there is no open-state check
	 * here.
	 */
	public void invalidateAll(long savedRevision)
	{
		UserSession.assertSessionLockOwned();
		dataObjectManager.invalidateAll(savedRevision);
	}

}
