/*
 * Holds what a suspended data model session needs in order to resume: the server context, the home
 * database guid and the session parameters. suspend fills these in, and the resuming constructor
 * reads them back.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.generalservices.authentication.SessionContext;
import com.torlavex.festival.generalservices.authentication.SessionFactory.SessionParameter;
import com.torlavex.festival.generalservices.identity.Guid;

public class DataModelSessionContext implements SessionContext
{
	private static final long serialVersionUID = 7686091959942914926L;

	/**
	 * Shared empty array that is cloned before being handed out, so callers never receive the
	 * shared instance.
	 */
	private static final SessionParameter[] NO_PARAMETERS = new SessionParameter[0];

	/**
	 * Defaults to empty, so a context whose parameters were never set still yields an empty array.
	 */
	SessionParameter[] sessionParameters = NO_PARAMETERS;

	private ServerContext serverContext;
	private Guid homeDatabaseGuid;

	public Guid getHomeDatabaseGuid()
	{
		return homeDatabaseGuid;
	}

	public void setHomeDatabaseGuid(Guid homeDatabaseGuid)
	{
		this.homeDatabaseGuid = homeDatabaseGuid;
	}

	public ServerContext getServerContext()
	{
		return serverContext;
	}

	public void setServerContext(ServerContext serverContext)
	{
		this.serverContext = serverContext;
	}

	/**
	 * Package-private, so only code in this package sets the parameters; a null argument is stored
	 * as is and later read back as an empty array.
	 */
	void setSessionParameters(SessionParameter... sessionParameters)
	{
		this.sessionParameters = sessionParameters;
	}

	/**
	 * Returns a fresh copy each time, so changes to the returned array do not reach the context.
	 */
	public SessionParameter[] getSessionParameters()
	{
		if (sessionParameters == null)
		{
			return NO_PARAMETERS.clone();
		}
		return sessionParameters.clone();
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// The guid, the parameter array and the server context are each dereferenced here, so all
		// three must be set before this is called.
		buf.append("[database:").append(homeDatabaseGuid.toString()).append(',');
		buf.append("parameters[");
		for (SessionParameter param : sessionParameters)
		{
			buf.append(param.toString()).append(' ');
		}
		buf.append("]serverContext:");
		buf.append(serverContext.toString()).append(']');
		return buf.toString();
	}
}
