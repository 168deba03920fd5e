/*
 * Cached comment record that adds a discussion id and a DRML comment body to the shared audit
 * fields. Its copy constructors can give the copy a different guid.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;

public class CacheableComment extends AbstractCacheableObject implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;
	
	private long discussionId; // this objects Id (inherited from parent class) is the Id of the child comment itself.
	private DrmlValue commentBody;

	
	public CacheableComment(Guid guid) {
		super(guid);
	}
	
	/**
	 * Copies every inherited field and the discussion id from src but keeps the given guid. The
	 * comment body is the same DrmlValue instance as in src, not a duplicate.
	 */
	public CacheableComment(Guid guid, CacheableComment src) {
		super(guid, src.getObjectId(), src.getCreatedBy(), src
				.getCreatedOn(), src.getLastModifiedBy(), src
				.getLastModifiedOn(), src.getContainingModuleVersion(), src
				.isContainingModuleVersionCurrentAtCreation());
		this.setDiscussionId(src.getDiscussionId());
		this.setCommentBody(src.getCommentBody());
	}
	
	/**
	 * Plain copy that keeps src's own guid.
	 */
	public CacheableComment(CacheableComment src) {
		this(src.getGuid(), src);
	}
	
	public void setCommentBody(DrmlValue commentBody) {
		this.commentBody = commentBody;
	}
	public DrmlValue getCommentBody() {
		return commentBody;
	}
	
	public void setDiscussionId(long discussionId) {
		this.discussionId = discussionId;
	}

	public long getDiscussionId() {
		return discussionId;
	}

	@Override
	public String toString() {
		return "[CacheableComment: guid=" + getGuid() + ", relationalId=" + getObjectId() + "]";
	}
}
