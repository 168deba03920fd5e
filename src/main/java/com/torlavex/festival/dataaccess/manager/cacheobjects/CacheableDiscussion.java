/*
 * Cached discussion record that adds to the shared audit fields the guid of its comment set, a
 * closed flag, a DRML summary, the next sequence number and a parent absolute number.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;

public class CacheableDiscussion extends AbstractCacheableObject implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	private Guid commentSet;
	private boolean closed = false;
	private DrmlValue summary;
	private int nextSequenceNumber;
	/**
	 * Starts at -1 rather than 0 and keeps that value until setParentAbsNo is called.
	 */
	private int parentAbsNo = -1;
	
	public CacheableDiscussion(Guid guid) {
		super(guid);
	}

	public CacheableDiscussion(CacheableDiscussion src) {
		this(src.getGuid(), src);
	}
	
	/**
	 * Reads src's private fields directly, which Java allows within the same class. The summary
	 * and commentSet references are shared with src, while the dates arrive as clones through
	 * src's getters.
	 */
	public CacheableDiscussion(Guid guid, CacheableDiscussion src) {	
		super(guid, src.getObjectId(), src.getCreatedBy(), src
				.getCreatedOn(), src.getLastModifiedBy(), src
				.getLastModifiedOn(), src.getContainingModuleVersion(), src
				.isContainingModuleVersionCurrentAtCreation());
		
		this.setSummary(src.summary);
		this.setClosed(src.closed);
		this.setCommentSet(src.commentSet);
		// Copied as is, so both copies return the same next sequence number until one of them is
		// updated.
		this.setNextSequenceNumber(src.nextSequenceNumber);
		this.setParentAbsNo(src.parentAbsNo);
	}

	public void setCommentSet(Guid commentSet) {
		this.commentSet = commentSet;
	}
	public Guid getCommentSet() {
		return commentSet;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	public boolean isClosed() {
		return closed;
	}
	
	public void setSummary(DrmlValue summary) {
		this.summary = summary;
	}
	public DrmlValue getSummary() {
		return summary;
	}
	
	@Override
	public String toString() {
		return "[CacheableDiscussion: guid=" + getGuid() + ", relationalId=" + getObjectId() + "]";
	}

	public void setNextSequenceNumber(int nextSequenceNumber) {
		this.nextSequenceNumber = nextSequenceNumber;
	}

	public int getNextSequenceNumber() {
		return nextSequenceNumber;
	}

	public void setParentAbsNo(int parentAbsNo) {
		this.parentAbsNo = parentAbsNo;
	}

	public int getParentAbsNo() {
		return parentAbsNo;
	}

}
