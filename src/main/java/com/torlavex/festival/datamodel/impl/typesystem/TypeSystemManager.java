/*
 * Keeps a session's kinds, attribute definitions and attribute types in three registries keyed by
 * the guid's object id. The adapters fill these through the aquire and add methods. The create
 * methods make new objects under temporary guids in the database's repository; the add methods
 * file an object under its new guid. synchronize reads until nothing unresolved or stale is left,
 * in the order attribute types, definitions, kinds, and then writes in that same order. Kinds
 * reach createChildKind, createSpecializedKind and hardDeleteKind through their own methods. The
 * handlers added by addEventHandler are told of specialized kinds.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type system of a data model session: its kinds, attribute definitions and attribute types, one instance each
 * by object id. Objects are first made unresolved; synchronize reads the unresolved and stale ones from the server
 * and writes the new and changed ones to it.
 */
public class TypeSystemManager implements TypeSystemAccesser
{
	private final ServerInterface serverInterface;
	private final Guid databaseGuid;

	/**
	 * Keyed by object id string, so two Guid objects with the same object id share one entry.
	 * Insertion order is the order synchronize reads and writes them.
	 */
	private final Map<String, Kind> kinds = new LinkedHashMap<String, Kind>();
	private final Map<String, AttributeDefinition> attributeDefinitions = new LinkedHashMap<String, AttributeDefinition>();
	private final Map<String, AttributeType> attributeTypes = new LinkedHashMap<String, AttributeType>();
	private final List<TypeSystemEventHandler> eventHandlers = new ArrayList<TypeSystemEventHandler>();

	private Guid lastModifiedOnAttributeDefinitionGuid;
	private Guid lastModifiedTimeAttributeDefinitionGuid;
	private Guid lastModifiedByAttributeDefinitionGuid;
	private Map<Guid, UserPermissions> databaseAttrDefUserPermissions = new HashMap<Guid, UserPermissions>();

	public TypeSystemManager(ServerInterface serverInterface, Guid databaseGuid, SessionFactory.SessionParameter[] parameters)
	{
		this.serverInterface = serverInterface;
		this.databaseGuid = databaseGuid;
		// The server interface is given this manager as soon as the manager exists.
		serverInterface.setTypeSystemManager(this);
	}

	public void addEventHandler(TypeSystemEventHandler eventHandler)
	{
		eventHandlers.add(eventHandler);
	}

	public Kind aquireKind(Guid guid)
	{
		// An absent guid gets a new unresolved instance, so repeated calls return the same object.
		// A null guid throws NullPointerException.
		Kind kind = kinds.get(guid.getObjectId());
		if (kind == null)
		{
			kind = new KindImp(guid, this);
			kinds.put(guid.getObjectId(), kind);
		}
		return kind;
	}

	public AttributeDefinition aquireAttributeDefinition(Guid guid)
	{
		AttributeDefinition attributeDefinition = attributeDefinitions.get(guid.getObjectId());
		if (attributeDefinition == null)
		{
			attributeDefinition = new AttributeDefinitionImp(guid, this);
			attributeDefinitions.put(guid.getObjectId(), attributeDefinition);
		}
		return attributeDefinition;
	}

	public AttributeType aquireAttributeType(Guid guid)
	{
		AttributeType attributeType = attributeTypes.get(guid.getObjectId());
		if (attributeType == null)
		{
			attributeType = new AttributeTypeImp(guid, this);
			attributeTypes.put(guid.getObjectId(), attributeType);
		}
		return attributeType;
	}

	public void addKind(Kind kind)
	{
		register(kinds, kind);
	}

	public void addAttributeDefinition(AttributeDefinition attributeDefinition)
	{
		register(attributeDefinitions, attributeDefinition);
	}

	public void addAttributeType(AttributeType attributeType)
	{
		register(attributeTypes, attributeType);
	}

	/**
	 * Files the object under its guid, and no longer under the one it had before the server created it.
	 */
	private static <T extends TypeObject> void register(Map<String, T> registry, T typeObject)
	{
		// Removes the first entry holding this object, such as the one under its temporary id,
		// then files it under its current id. If the object was made under temporary id t and now
		// has id g, afterwards only g maps to it.
		registry.values().remove(typeObject);
		registry.put(typeObject.getGuid().getObjectId(), typeObject);
	}

	/**
	 * Reads from the server, in batches, every type object that is unresolved or stale (reading some may bring in
	 * others to read), then writes the new and the changed ones.
	 */
	public void synchronize()
	{
		// Holds the ids already asked for in this call. An object still stale after its read is
		// not asked for again, which lets the loop end.
		Set<String> asked = new HashSet<String>();
		boolean reading = true;
		// Passes repeat while any pass asked for something, since a read may bring in further
		// unresolved objects. If pass one reads kind K, which brings in definition D, pass two
		// reads D and pass three asks for nothing and ends.
		while (reading)
		{
			reading = false;
			List<Guid> guids = toRead(attributeTypes, asked);
			if (!guids.isEmpty())
			{
				serverInterface.getAttributeTypes(guids);
				reading = true;
			}
			guids = toRead(attributeDefinitions, asked);
			if (!guids.isEmpty())
			{
				serverInterface.getAttributeDefinitions(guids);
				reading = true;
			}
			guids = toRead(kinds, asked);
			if (!guids.isEmpty())
			{
				serverInterface.getKinds(guids);
				reading = true;
			}
		}
		for (AttributeType attributeType : toWrite(attributeTypes))
		{
			// isNew chooses between creating the object on the server and modifying it there.
			if (attributeType.isNew())
				serverInterface.createAttributeType(attributeType);
			else
				serverInterface.modifyAttributeType(attributeType);
		}
		for (AttributeDefinition attributeDefinition : toWrite(attributeDefinitions))
		{
			if (attributeDefinition.isNew())
				serverInterface.createAttributeDefinition(attributeDefinition);
			else
				serverInterface.modifyAttributeDefinition(attributeDefinition);
		}
		for (Kind kind : toWrite(kinds))
		{
			if (kind.isNew())
				serverInterface.createKind(kind);
			else
				serverInterface.modifyKind(kind);
		}
	}

	/**
	 * @return the guids of the objects to read that have not been asked for yet in this synchronisation
	 */
	private static List<Guid> toRead(Map<String, ? extends TypeObject> registry, Set<String> asked)
	{
		List<Guid> guids = new ArrayList<Guid>();
		for (TypeObject typeObject : new ArrayList<TypeObject>(registry.values()))
		{
			// needsUpdate is tested first, so only stale ids are recorded in asked. A false result
			// from asked.add skips an id already requested.
			if (typeObject.needsUpdate() && asked.add(typeObject.getGuid().getObjectId()))
				guids.add(typeObject.getGuid());
		}
		return guids;
	}

	/**
	 * @return the new and the changed objects; the changed ones are marked written, so that the server's answer
	 *         can update them
	 */
	private static <T extends TypeObject> List<T> toWrite(Map<String, T> registry)
	{
		List<T> objects = new ArrayList<T>();
		for (T typeObject : registry.values())
		{
			if (typeObject.getState() == RemoteObject.State.MODIFIED)
			{
				typeObject.notifyEvent(RemoteObject.Event.ALL_MODIFICATIONS_WRITTEN);
				objects.add(typeObject);
			}
			else if (typeObject.isNew())
			{
				// New objects are listed without an event, and synchronize sends them for
				// creation.
				objects.add(typeObject);
			}
		}
		return objects;
	}

	/**
	 * Marks stale the type objects specialized for the document.
	 */
	public void invalidateTypeSystemForDoc(Guid documentGuid, long sequence)
	{
		// Gathers all three registries into one list so a single loop handles each type object.
		List<TypeObject> typeObjects = new ArrayList<TypeObject>();
		typeObjects.addAll(kinds.values());
		typeObjects.addAll(attributeDefinitions.values());
		typeObjects.addAll(attributeTypes.values());
		for (TypeObject typeObject : typeObjects)
		{
			// isGlobal is tested first because a global object's container guid is null.
			if (!typeObject.isGlobal() && typeObject.getContainerGuid().isEqualId(documentGuid))
				typeObject.invalidate(sequence);
		}
	}

	public Kind findKind(Guid guid)
	{
		return kinds.get(guid.getObjectId());
	}

	public AttributeDefinition findAttributeDefinition(Guid guid)
	{
		return attributeDefinitions.get(guid.getObjectId());
	}

	public Enumeration findEnumeration(Guid guid)
	{
		// Any attribute type under the guid is returned as an Enumeration, whatever its
		// fundamental type. An unknown guid gives null.
		return (Enumeration)attributeTypes.get(guid.getObjectId());
	}

	public Collection<Kind> getGlobalKinds()
	{
		List<Kind> global = new ArrayList<Kind>();
		for (Kind kind : kinds.values())
		{
			if (kind.isGlobal())
				global.add(kind);
		}
		return global;
	}

	public Collection<AttributeDefinition> getGlobalAttributeDefinitions()
	{
		List<AttributeDefinition> global = new ArrayList<AttributeDefinition>();
		for (AttributeDefinition attributeDefinition : attributeDefinitions.values())
		{
			if (attributeDefinition.isGlobal())
				global.add(attributeDefinition);
		}
		return global;
	}

	public Collection<Enumeration> getGlobalEnumerations()
	{
		List<Enumeration> global = new ArrayList<Enumeration>();
		for (AttributeType attributeType : attributeTypes.values())
		{
			// Only global types whose fundamental type is ENUMERATION are listed.
			if (attributeType.isGlobal() && attributeType.getFundamentalType() == AttributeDefinition.Type.ENUMERATION)
				global.add((Enumeration)attributeType);
		}
		return global;
	}

	public Kind createKind()
	{
		// The temporary guid's object id is the registry key until addKind files the kind under
		// its server guid.
		Kind kind = new KindImp(new TempGuid(UrnUtils.getRepositoryIdFromGuid(databaseGuid)), this);
		kinds.put(kind.getGuid().getObjectId(), kind);
		return kind;
	}

	public AttributeDefinition createAttributeDefinition()
	{
		AttributeDefinition attributeDefinition = new AttributeDefinitionImp(
				new TempGuid(UrnUtils.getRepositoryIdFromGuid(databaseGuid)), this);
		attributeDefinitions.put(attributeDefinition.getGuid().getObjectId(), attributeDefinition);
		return attributeDefinition;
	}

	public Enumeration createEnumeration()
	{
		AttributeTypeImp enumeration = new AttributeTypeImp(new TempGuid(UrnUtils.getRepositoryIdFromGuid(databaseGuid)), this);
		// Setting ENUMERATION here is what lets getGlobalEnumerations list the new type once it is
		// global.
		enumeration.setFundamentalType(AttributeDefinition.Type.ENUMERATION);
		attributeTypes.put(enumeration.getGuid().getObjectId(), enumeration);
		return enumeration;
	}

	/**
	 * A new kind below the parent, with the parent's base and attribute definitions.
	 */
	Kind createChildKind(Kind parent)
	{
		Kind kind = createKind();
		kind.setParentKind(parent);
		// The child shares the parent's base kind and base type. Its definitions are added one at
		// a time, each raising MODIFIED_LOCALLY on the child.
		kind.setBaseKind(parent.getBaseKind());
		kind.setBaseType(parent.getBaseType());
		kind.addAttributeDefinitions(parent.getAttributeDefinitions());
		return kind;
	}

	/**
	 * A new specialization of the kind for the container, which the handlers are told of.
	 */
	Kind createSpecializedKind(Kind kind, Guid containerGuid)
	{
		// The new kind is first a child of the given kind. Taking kind.getGlobalKind() keeps a
		// specialization of a specialization pointing at the same global kind. Handlers are told
		// only after the container guid is set.
		Kind specialized = createChildKind(kind);
		specialized.setGlobalKind(kind.getGlobalKind());
		specialized.setContainerGuid(containerGuid);
		for (TypeSystemEventHandler eventHandler : eventHandlers)
			eventHandler.notifySpecializedKindCreate(specialized, containerGuid);
		return specialized;
	}

	void hardDeleteKind(Kind kind)
	{
		// The server deletes first. If that call throws, the kind stays registered and no event is
		// raised.
		serverInterface.hardDeleteKind(kind);
		// Removed by value, whatever id it is filed under.
		kinds.values().remove(kind);
		kind.notifyEvent(RemoteObject.Event.HARD_DELETE_WRITTEN);
	}

	public Guid getLastModifiedOnAttributeDefinitionGuid()
	{
		return lastModifiedOnAttributeDefinitionGuid;
	}

	public void setLastModifiedOnAttributeDefinitionGuid(Guid guid)
	{
		this.lastModifiedOnAttributeDefinitionGuid = guid;
	}

	public Guid getLastModifiedTimeAttributeDefinitionGuid()
	{
		return lastModifiedTimeAttributeDefinitionGuid;
	}

	public void setLastModifiedTimeAttributeDefinitionGuid(Guid guid)
	{
		this.lastModifiedTimeAttributeDefinitionGuid = guid;
	}

	public Guid getLastModifiedByAttributeDefinitionGuid()
	{
		return lastModifiedByAttributeDefinitionGuid;
	}

	public void setLastModifiedByAttributeDefinitionGuid(Guid guid)
	{
		this.lastModifiedByAttributeDefinitionGuid = guid;
	}

	public void setDatabaseAttrDefUserPermissions(Map<Guid, UserPermissions> userPermissions)
	{
		// The map is stored by reference, not copied.
		this.databaseAttrDefUserPermissions = userPermissions;
	}
}
