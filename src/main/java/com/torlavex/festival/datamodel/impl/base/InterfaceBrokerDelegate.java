package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;

/**
 * Does the work of the InterfaceBroker; tests put another in its place.
 */
public interface InterfaceBrokerDelegate
{
	/**
	 * Reached through InterfaceBroker, this is only called with a non-null argument.
	 */
	public RemoteObject getRemoteObject(HierarchyObject hierarchyObject);

	public InternalAttributeDefinition getInternalAttributeDefinition(AttributeDefinition attributeDefinition);
}
