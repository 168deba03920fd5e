/*
 * Answers the look-ups of DataModelUtilities by passing each straight to the one server interface
 * given at construction; nothing is cached, so every call reaches that interface again.
 */
package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * The look-ups of DataModelUtilities, asked of a session's server interface.
 */
public class DataModelUtilitiesImpl implements DataModelUtilities
{
	private final ServerInterface serverInterface;

	/**
	 * The interface is kept for this object's whole life and is not checked here, so a null one
	 * fails only when a look-up is made.
	 */
	public DataModelUtilitiesImpl(ServerInterface serverInterface)
	{
		this.serverInterface = serverInterface;
	}

	public Urn getUrn(Guid guid)
	{
		return serverInterface.getUrn(guid);
	}

	public Guid getGuid(Urn urn)
	{
		return serverInterface.getGuid(urn);
	}

	public Guid getContainingDocument(Guid guid)
	{
		return serverInterface.getContainingDocument(guid);
	}

	public IdentifiableObjectSet<HierarchyObject> getProjects()
	{
		return serverInterface.getProjects();
	}
}
