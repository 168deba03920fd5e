/*
 * Keeps two sets of specializations, filled one at a time by the add methods or replaced as a
 * whole by the set methods, and emptied by resetLocalData. A lookup maps the given kind or
 * definition to its global counterpart's guid, then scans the matching set for an entry whose own
 * global counterpart has that guid. So a global kind and any specialization of it both resolve to
 * this container's specialization.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;

import java.util.Collection;

/**
 * A hierarchy object that contains others, with the kinds and attribute definitions specialized for it. A
 * specialization is found by the global kind or definition it specializes.
 */
public class ContainerObjectImp extends HierarchyObjectImp implements ContainerObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Final, so the set methods clear and refill these sets rather than replacing them.
	 */
	private final IdentifiableObjectSet<Kind> specializedKinds = new IdentifiableObjectSet<Kind>();
	private final IdentifiableObjectSet<AttributeDefinition> specializedAttributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();

	public ContainerObjectImp(Guid guid)
	{
		super(guid);
	}

	@Override
	public void resetLocalData()
	{
		// The inherited local data is reset first, then the specializations, so a reloaded
		// container cannot answer lookups with specializations read before the reset.
		super.resetLocalData();
		specializedKinds.clear();
		specializedAttributeDefinitions.clear();
	}

	public Kind getSpecialization(Kind kind, boolean fallBackToGiven)
	{
		// Matching is by global guid, not by the given object: if this container holds
		// specialization S whose global kind is G, then passing G, or another container's
		// specialization of G, returns S. The scan returns the first match in the set's iteration
		// order.
		Guid global = kind.getGlobalKind().getGuid();
		for (Kind specialized : specializedKinds)
		{
			if (specialized.getGlobalKind().getGuid().isEqualId(global))
				return specialized;
		}
		// With fallBackToGiven true the caller always gets a kind back, the given one when nothing
		// matches; with false, null tells the caller this container has no specialization of it.
		return fallBackToGiven ? kind : null;
	}

	public AttributeDefinition getSpecialization(AttributeDefinition attributeDefinition, boolean fallBackToGiven)
	{
		Guid global = attributeDefinition.getGlobalDefinition().getGuid();
		for (AttributeDefinition specialized : specializedAttributeDefinitions)
		{
			if (specialized.getGlobalDefinition().getGuid().isEqualId(global))
				return specialized;
		}
		return fallBackToGiven ? attributeDefinition : null;
	}

	public void addSpecializedKind(Kind kind)
	{
		specializedKinds.add(kind);
	}

	public void addSpecializedAttributeDefinition(AttributeDefinition attributeDefinition)
	{
		specializedAttributeDefinitions.add(attributeDefinition);
	}

	public void setSpecializedKinds(Collection<Kind> kinds)
	{
		specializedKinds.clear();
		// A null collection leaves the set empty, the same as an empty collection.
		if (kinds != null)
			specializedKinds.addAll(kinds);
	}

	public void setSpecializedAttributeDefinitions(Collection<AttributeDefinition> attributeDefinitions)
	{
		specializedAttributeDefinitions.clear();
		if (attributeDefinitions != null)
			specializedAttributeDefinitions.addAll(attributeDefinitions);
	}
}
