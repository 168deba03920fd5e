package com.torlavex.festival.datamodel.api;

import java.util.Collection;

/**
 * A hierarchy object that contains others (a database, folder, project or document). It holds the specializations
 * of kinds and attribute definitions that apply to the objects it contains.
 */
public interface ContainerObject extends HierarchyObject
{
	/**
	 * Returns this container's specialization of the given kind; when it has none, the kind itself if
	 * fallBackToGiven is true, else null.
	 */
	public Kind getSpecialization(Kind kind, boolean fallBackToGiven);

	/**
	 * Follows the same rule as the Kind form. With no specialization here, it gives the given
	 * definition when fallBackToGiven is true, else null.
	 */
	public AttributeDefinition getSpecialization(AttributeDefinition attributeDefinition, boolean fallBackToGiven);

	/**
	 * Adds one kind; setSpecializedKinds replaces the whole set.
	 */
	public void addSpecializedKind(Kind kind);

	public void addSpecializedAttributeDefinition(AttributeDefinition attributeDefinition);

	/**
	 * Replaces the specialized kinds known for this container; null clears them.
	 */
	public void setSpecializedKinds(Collection<Kind> kinds);

	/**
	 * Replaces the specialized attribute definitions, as setSpecializedKinds does for kinds.
	 */
	public void setSpecializedAttributeDefinitions(Collection<AttributeDefinition> attributeDefinitions);
}
