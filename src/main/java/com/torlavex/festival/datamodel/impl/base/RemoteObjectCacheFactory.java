package com.torlavex.festival.datamodel.impl.base;

/**
 * Makes the object cache of each data model session.
 */
public abstract class RemoteObjectCacheFactory
{
	/**
	 * One shared factory. Each makeCache call gives a new, empty cache, so sessions share no
	 * objects.
	 */
	private static final RemoteObjectCacheFactory factory = new RemoteObjectCacheFactory()
	{
		@Override
		public RemoteObjectCache makeCache()
		{
			return new RemoteObjectCache();
		}
	};

	public static RemoteObjectCacheFactory getFactory()
	{
		return factory;
	}

	public abstract RemoteObjectCache makeCache();
}
