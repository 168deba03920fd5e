package com.torlavex.festival.dataaccess;

import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * The access to a repository's discussion data that a discussions object reads through.
 */
public interface DiscussionsAccessObject
{
	/**
	 * The discussions raised on an object, a document or a project, without their comments.
	 */
	public List<CacheableDiscussion> getDiscussions(Guid object);

	/**
	 * Looks up one discussion by its own guid, not by the object it was raised on.
	 */
	public CacheableDiscussion getDiscussion(Guid discussion);

	/**
	 * A discussion's comments, oldest first.
	 */
	public List<CacheableComment> getComments(Guid discussion);
}
