/*
 * Holds a kind's data. This covers its flags, its base and parent kinds, its global kind, its
 * primary attribute, its attribute definitions (some of them fixed) and the current user's
 * permissions by role guid. The plain setters only store values. The change, add and remove
 * methods also raise MODIFIED_LOCALLY. Definitions are matched through Guid.isEqualId, either on
 * their own guid or on their global definition's guid. Making child or specialized kinds, writing
 * and hard deletion are passed to the TypeSystemManager that made the kind.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A kind. Its attribute definitions may be specializations of global ones, so a definition is found by its own
 * guid or by that of the global definition it specializes. The change methods mark the kind modified; the type
 * system manager writes it at its next synchronisation.
 */
public class KindImp extends TypeObjectImp implements Kind
{
	private static final long serialVersionUID = 1L;

	private String shortName;
	private boolean isPrivate;
	private boolean system;
	private boolean unreadable;
	private KindType baseType;
	private Kind baseKind;
	private Kind parentKind;
	private Kind globalKind;
	private AttributeDefinition primaryAttribute;
	private IdentifiableObjectSet<AttributeDefinition> attributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();
	private IdentifiableObjectSet<AttributeDefinition> fixedAttributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();
	/**
	 * Final, so resetLocalData clears this map in place. Insertion order decides which entry the
	 * scan in getUserPermissions(Guid) finds first when two keys have equal ids.
	 */
	private final Map<Guid, UserPermissions> userPermissions = new LinkedHashMap<Guid, UserPermissions>();

	public KindImp(Guid guid, TypeSystemManager typeSystemManager)
	{
		super(guid, typeSystemManager);
	}

	@Override
	public void resetLocalData()
	{
		super.resetLocalData();
		shortName = null;
		isPrivate = false;
		system = false;
		unreadable = false;
		baseType = null;
		baseKind = null;
		parentKind = null;
		globalKind = null;
		primaryAttribute = null;
		// New sets are made rather than clearing the old ones, because setAttributeDefinitions
		// keeps the caller's set itself and clearing would empty it.
		attributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();
		fixedAttributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();
		userPermissions.clear();
	}

	public Collection<AttributeDefinition> getAttributeDefinitions()
	{
		// A read-only view of the live set, so later additions and removals show through it.
		return Collections.unmodifiableCollection(attributeDefinitions);
	}

	public void setAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> attributeDefinitions)
	{
		// The given set is stored by reference, not copied.
		this.attributeDefinitions = attributeDefinitions;
	}

	public void setFixedAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> attributeDefinitions)
	{
		this.fixedAttributeDefinitions = attributeDefinitions;
	}

	public void addAttributeDefinitions(Collection<AttributeDefinition> definitions)
	{
		for (AttributeDefinition definition : definitions)
			addAttributeDefinition(definition);
	}

	public void addAttributeDefinition(AttributeDefinition attributeDefinition)
	{
		// Each addition raises its own event, so addAttributeDefinitions raises one per
		// definition.
		attributeDefinitions.add(attributeDefinition);
		notifyEvent(Event.MODIFIED_LOCALLY);
	}

	public void removeAttributeDefinitions(Collection<AttributeDefinition> definitions)
	{
		// The first fixed definition throws and ends the loop. Definitions before it stay removed
		// and their events stay raised.
		for (AttributeDefinition definition : definitions)
			removeAttributeDefinition(definition);
	}

	public void removeAttributeDefinition(AttributeDefinition attributeDefinition)
	{
		// The fixed test goes by the global definition's guid. The exception comes before anything
		// is removed, so a failed call changes nothing.
		if (isFixed(attributeDefinition))
			throw new DataModelException(DataModelException.Reason.CANNOT_REMOVE_FIXED_DEFINITION);
		// Removal goes by the definition's own guid, not by its global one.
		attributeDefinitions.remove(attributeDefinition.getGuid());
		notifyEvent(Event.MODIFIED_LOCALLY);
	}

	public void changeDescription(String description)
	{
		setDescription(description);
		notifyEvent(Event.MODIFIED_LOCALLY);
	}

	public void changeDisplayName(String displayName)
	{
		setDisplayName(displayName);
		notifyEvent(Event.MODIFIED_LOCALLY);
	}

	public String getShortName()
	{
		return shortName;
	}

	public void changeShortName(String shortName)
	{
		setShortName(shortName);
		notifyEvent(Event.MODIFIED_LOCALLY);
	}

	/**
	 * Unlike changeShortName, this raises no event.
	 */
	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public boolean isPrivate()
	{
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate)
	{
		this.isPrivate = isPrivate;
	}

	public boolean isSystem()
	{
		return system;
	}

	public void setSystem(boolean isSystem)
	{
		this.system = isSystem;
	}

	public boolean isUnreadable()
	{
		return unreadable;
	}

	public void setUnreadable(boolean unreadable)
	{
		this.unreadable = unreadable;
	}

	public KindType getBaseType()
	{
		return baseType;
	}

	public void setBaseType(KindType baseType)
	{
		this.baseType = baseType;
	}

	public Kind getBaseKind()
	{
		return baseKind;
	}

	public void setBaseKind(Kind baseKind)
	{
		this.baseKind = baseKind;
	}

	public boolean isBase()
	{
		// A reference comparison: a kind is a base kind only when its base kind is this very
		// instance.
		return baseKind == this;
	}

	public Kind getParentKind()
	{
		return parentKind;
	}

	public void setParentKind(Kind parentKind)
	{
		this.parentKind = parentKind;
	}

	public Kind getGlobalKind()
	{
		// A global kind, or one with no global kind set, answers itself.
		return isGlobal() || globalKind == null ? this : globalKind;
	}

	public void setGlobalKind(Kind kind)
	{
		this.globalKind = kind;
	}

	public AttributeDefinition getPrimaryAttribute()
	{
		return primaryAttribute;
	}

	public void setPrimaryAttribute(AttributeDefinition primaryAttribute)
	{
		this.primaryAttribute = primaryAttribute;
	}

	public boolean canMove()
	{
		// Without a base type a kind cannot move.
		return baseType != null && baseType.canMove();
	}

	/**
	 * Walks up the parent kinds (a kind that is its own parent ends the walk).
	 */
	public boolean isA(Kind kind)
	{
		// The walk stops at a null parent or at a kind that is its own parent. If A's parent is B
		// and B's parent is B, it checks A, then B, and stops.
		for (Kind k = this; k != null; k = k.getParentKind() == k ? null : k.getParentKind())
		{
			// Ids are compared through isEqualId, so the argument matches by id rather than by
			// instance.
			if (k.getGuid().isEqualId(kind.getGuid()))
				return true;
		}
		return false;
	}

	public AttributeDefinition getAttributeDefinition(String attributeDefinitionName)
	{
		for (AttributeDefinition definition : attributeDefinitions)
		{
			// This is an exact, case-sensitive match on display name, and the first match in the
			// set's order wins. A null name throws NullPointerException.
			if (attributeDefinitionName.equals(definition.getDisplayName()))
				return definition;
		}
		return null;
	}

	public AttributeDefinition getAttributeDefinition(Guid attributeDefinitionGuid)
	{
		if (attributeDefinitionGuid == null)
			return null;
		for (AttributeDefinition definition : attributeDefinitions)
		{
			// The second test lets a global guid find this kind's specialization of it. If
			// definition S specializes global G, asking with G's guid returns S.
			if (definition.getGuid().isEqualId(attributeDefinitionGuid)
					|| definition.getGlobalDefinition().getGuid().isEqualId(attributeDefinitionGuid))
				return definition;
		}
		return null;
	}

	public boolean hasAttributeDefinition(AttributeDefinition attDef)
	{
		// Looking up by the global guid means the kind has the definition if it holds that global
		// definition or any specialization of it.
		return getAttributeDefinition(attDef.getGlobalDefinition().getGuid()) != null;
	}

	public boolean isFixed(AttributeDefinition attDef)
	{
		// Comparing global guids means fixing a global definition also fixes every specialization
		// of it held by this kind.
		Guid global = attDef.getGlobalDefinition().getGuid();
		for (AttributeDefinition definition : fixedAttributeDefinitions)
		{
			if (definition.getGlobalDefinition().getGuid().isEqualId(global))
				return true;
		}
		return false;
	}

	public void addUserPermissions(Map<Guid, UserPermissions> roleToAttributeMap)
	{
		// Entries from the given map replace existing entries with equal keys.
		userPermissions.putAll(roleToAttributeMap);
	}

	public Map<Guid, UserPermissions> getUserPermissions()
	{
		return Collections.unmodifiableMap(userPermissions);
	}

	/**
	 * @return the permissions held under any version of the guid, or null
	 */
	public UserPermissions getUserPermissions(Guid roleGuid)
	{
		// A linear scan in insertion order; the first key whose id matches wins.
		for (Map.Entry<Guid, UserPermissions> entry : userPermissions.entrySet())
		{
			if (entry.getKey().isEqualId(roleGuid))
				return entry.getValue();
		}
		return null;
	}

	public Kind createChildKind()
	{
		return typeSystemManager.createChildKind(this);
	}

	public Kind createSpecializedKind(Guid containerGuid)
	{
		return typeSystemManager.createSpecializedKind(this, containerGuid);
	}

	public void writeChanges()
	{
		// Synchronises the whole type system of the manager, not only this kind.
		typeSystemManager.synchronize();
	}

	public void hardDelete()
	{
		typeSystemManager.hardDeleteKind(this);
	}
}
