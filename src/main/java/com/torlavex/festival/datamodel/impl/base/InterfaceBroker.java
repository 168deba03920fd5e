package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;

/**
 * Turns the data model's API objects into their internal views (a hierarchy object into its remote object, an
 * attribute definition into its internal definition). The implementations are both, so the default delegate casts.
 */
public final class InterfaceBroker
{
	/**
	 * Volatile, so a delegate set by setInterfaceBrokerActor is seen by every thread that calls
	 * afterwards. The default only casts, so an object that is not also the internal type fails
	 * with a ClassCastException.
	 */
	private static volatile InterfaceBrokerDelegate actor = new InterfaceBrokerDelegate()
	{
		public RemoteObject getRemoteObject(HierarchyObject hierarchyObject)
		{
			return (RemoteObject)hierarchyObject;
		}

		public InternalAttributeDefinition getInternalAttributeDefinition(AttributeDefinition attributeDefinition)
		{
			return (InternalAttributeDefinition)attributeDefinition;
		}
	};

	private InterfaceBroker()
	{
	}

	public static void setInterfaceBrokerActor(InterfaceBrokerDelegate delegate)
	{
		// Replaces the delegate for every caller in the process. A null delegate makes every
		// non-null look-up throw a NullPointerException.
		actor = delegate;
	}

	/**
	 * @return the object's remote view, or null for null
	 */
	public static RemoteObject getRemoteObject(HierarchyObject hierarchyObject)
	{
		// Null is answered here, so the delegate never sees it.
		return hierarchyObject == null ? null : actor.getRemoteObject(hierarchyObject);
	}

	public static InternalAttributeDefinition getInternalAttributeDefinition(AttributeDefinition attributeDefinition)
	{
		return attributeDefinition == null ? null : actor.getInternalAttributeDefinition(attributeDefinition);
	}
}
