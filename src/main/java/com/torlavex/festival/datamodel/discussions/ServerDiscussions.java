package com.torlavex.festival.datamodel.discussions;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A repository server's discussions on its objects.
 */
public interface ServerDiscussions
{
	/**
	 * Carries out the discussion operations of a session against one repository, as its adapter's factory makes
	 * it: it reads the discussions and writes each change to the server at once. The version given with a change is
	 * the baseline index of the document version the user saw.
	 */
	public static interface DiscussionsOperationManager extends DiscussionsAccessObject
	{
		/**
		 * @return the new discussion's guid
		 */
		public Guid addDiscussion(Guid object, DrmlValue summary, DrmlValue firstComment, BaselineIndexType version);

		/**
		 * @return the new comment's guid
		 */
		public Guid addComment(Guid discussion, DrmlValue comment, BaselineIndexType version);

		/**
		 * Closes or reopens a discussion, with a comment saying why when one is given.
		 */
		public void setDiscussionClosed(Guid discussion, boolean closed, DrmlValue comment, BaselineIndexType version);

		/**
		 * Unlike the other changes, a deletion takes no baseline index of the document version the
		 * user saw. Like them, it is written to the server at once.
		 */
		public void deleteDiscussion(Guid discussion);
	}
}
