/*
 * Holds no objects or types itself: object lookups and writing, discarding or invalidating changes
 * go to the data manager that the constructor sets through setDataManager and that getManager
 * reads back, while creating, finding and listing kinds, attribute definitions and enumerations go
 * to the type system manager. Only the base kinds are kept here, one per kind type. Lookups by
 * name scan the global collections from the type system manager and compare display names.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * The root of a repository in a data model session: objects are found through the session's object manager, and
 * the type system is the session's type system manager.
 */
public class DatabaseImp extends ContainerObjectImp implements Database
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is left out when the object is serialized and a deserialized copy has no
	 * type system manager.
	 */
	private final transient TypeSystemManager typeSystemManager;
	/**
	 * An EnumMap keeps at most one kind per kind type: addBaseKind with a type already present
	 * replaces its kind, and getBaseKind returns null for a type never added.
	 */
	private final Map<Kind.KindType, Kind> baseKinds = new EnumMap<Kind.KindType, Kind>(Kind.KindType.class);

	public DatabaseImp(Guid guid, DataObjectManager dataObjectManager, TypeSystemManager typeSystemManager)
	{
		super(guid);
		// The manager has to be set before any lookup or change method here runs, since each of
		// them reads it through getManager.
		setDataManager(dataObjectManager);
		this.typeSystemManager = typeSystemManager;
	}

	public HierarchyObject findHierarchyObject(Guid guid)
	{
		// Goes through get, which may read from the server; findHierarchyObjectIfCached below uses
		// findIfCached instead.
		return getManager().get(guid);
	}

	public HierarchyObject findHierarchyObjectIfCached(Guid guid)
	{
		return getManager().findIfCached(guid);
	}

	public void addBaseKind(Kind.KindType baseKind, Kind kind)
	{
		baseKinds.put(baseKind, kind);
	}

	public Kind getBaseKind(Kind.KindType baseKind)
	{
		return baseKinds.get(baseKind);
	}

	public AttributeDefinition createAttributeDefinition()
	{
		return typeSystemManager.createAttributeDefinition();
	}

	public AttributeDefinition findAttributeDefinition(Guid guid)
	{
		return typeSystemManager.findAttributeDefinition(guid);
	}

	public AttributeDefinition findGlobalAttributeDefinition(String name)
	{
		// The comparison is exact and case-sensitive, and the first match in the collection's
		// order wins; a null name throws NullPointerException, since equals is called on it.
		for (AttributeDefinition attributeDefinition : getGlobalAttributeDefinitions())
		{
			if (name.equals(attributeDefinition.getDisplayName()))
				return attributeDefinition;
		}
		return null;
	}

	public Collection<AttributeDefinition> getGlobalAttributeDefinitions()
	{
		return typeSystemManager.getGlobalAttributeDefinitions();
	}

	public Enumeration createEnumeration()
	{
		return typeSystemManager.createEnumeration();
	}

	public Enumeration findEnumeration(Guid guid)
	{
		return typeSystemManager.findEnumeration(guid);
	}

	public Collection<Enumeration> getGlobalEnumerations()
	{
		return typeSystemManager.getGlobalEnumerations();
	}

	public Kind createKind()
	{
		return typeSystemManager.createKind();
	}

	public Kind findKind(Guid guid)
	{
		return typeSystemManager.findKind(guid);
	}

	public Kind findGlobalKind(String name)
	{
		// Same rule as for attribute definitions: an exact, case-sensitive match on display name,
		// first match wins, null when none matches.
		for (Kind kind : getGlobalKinds())
		{
			if (name.equals(kind.getDisplayName()))
				return kind;
		}
		return null;
	}

	public Collection<Kind> getGlobalKinds()
	{
		return typeSystemManager.getGlobalKinds();
	}

	public void writeAllChanges()
	{
		getManager().writeAllChanges();
	}

	public void discardAllChanges()
	{
		getManager().discardAllChanges();
	}

	public void invalidateAll(long timestamp)
	{
		// The timestamp is handed on as the manager's sequence argument.
		getManager().invalidateAll(timestamp);
	}

	public void invalidateTypeSystemForDoc(Guid documentGuid, long timestamp)
	{
		// Unlike invalidateAll, this goes to the type system manager, and only for the one
		// document.
		typeSystemManager.invalidateTypeSystemForDoc(documentGuid, timestamp);
	}

	public Guid getLastModifiedOnAttributeGuid()
	{
		// These three return the guids of the attribute definitions that the type system manager
		// reports, not the attribute values of any object.
		return typeSystemManager.getLastModifiedOnAttributeDefinitionGuid();
	}

	public Guid getLastModifiedTimeAttributeGuid()
	{
		return typeSystemManager.getLastModifiedTimeAttributeDefinitionGuid();
	}

	public Guid getLastModifiedByAttributeGuid()
	{
		return typeSystemManager.getLastModifiedByAttributeDefinitionGuid();
	}
}
