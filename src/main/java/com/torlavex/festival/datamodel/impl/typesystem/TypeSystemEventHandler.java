package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Told by a TypeSystemManager when a kind or attribute definition is specialized for a container, so that the
 * container, if it is loaded, can take it.
 */
public interface TypeSystemEventHandler
{
	/**
	 * Called after the kind has its container guid, before createSpecializedKind returns it.
	 */
	public void notifySpecializedKindCreate(Kind kind, Guid containerGuid);

	public void notifySpecializedAttributeCreate(AttributeDefinition attributeDefinition, Guid containerGuid);
}
