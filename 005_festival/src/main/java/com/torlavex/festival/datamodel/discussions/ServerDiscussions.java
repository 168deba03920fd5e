package com.torlavex.festival.datamodel.discussions;

/**
 * A repository server's discussions on its objects.
 */
public interface ServerDiscussions
{
	/**
	 * Carries out the discussion operations of a session against one repository, as its adapter's factory makes
	 * it.
	 */
	public static interface DiscussionsOperationManager
	{
	}
}
