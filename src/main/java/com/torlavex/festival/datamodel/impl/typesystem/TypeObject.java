package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * An item of a repository's type system (a kind, an attribute definition or an attribute type). A global one
 * holds for the whole repository; one specialized for a container holds the container's guid.
 */
public interface TypeObject extends RemoteObject
{
	public boolean isGlobal();

	public void setDisplayName(String displayName);

	public String getDescription();

	public void setDescription(String description);

	public Guid getContainerGuid();

	public void setContainerGuid(Guid containerGuid);
}
