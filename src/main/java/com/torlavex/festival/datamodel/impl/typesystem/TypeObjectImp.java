package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.impl.base.RemoteObjectImp;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * What the type objects share: a name, a description and, for one specialized for a container, the container's
 * guid. The type system manager that made the object is the one it writes its changes through.
 */
abstract class TypeObjectImp extends RemoteObjectImp implements TypeObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy has no manager and cannot write its changes through one.
	 */
	protected final transient TypeSystemManager typeSystemManager;

	private String displayName;
	private String description;
	private Guid containerGuid;

	TypeObjectImp(Guid guid, TypeSystemManager typeSystemManager)
	{
		super(guid);
		this.typeSystemManager = typeSystemManager;
	}

	/**
	 * Global means no container guid; setting one makes the object a specialization for that
	 * container.
	 */
	public boolean isGlobal()
	{
		return containerGuid == null;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Guid getContainerGuid()
	{
		return containerGuid;
	}

	public void setContainerGuid(Guid containerGuid)
	{
		this.containerGuid = containerGuid;
	}

	@Override
	public void resetLocalData()
	{
		// Clearing the container guid makes the object global again until its data is read anew.
		super.resetLocalData();
		displayName = null;
		description = null;
		containerGuid = null;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ":" + getGuid() + " " + displayName;
	}
}
