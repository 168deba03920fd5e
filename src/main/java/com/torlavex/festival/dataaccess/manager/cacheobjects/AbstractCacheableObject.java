/*
 * Serializable cache record keyed by a guid that cannot change. It carries who created and last
 * modified an object and when, the baseline index of the containing module version, a flag for
 * whether that version was current at creation, and a numeric object id. Subclasses copy these
 * fields through the protected full constructor, passing it values read from another instance's
 * getters.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;
import java.util.Date;

public class AbstractCacheableObject implements Serializable, Identifiable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Final, so a copy under a different guid has to be made through a constructor rather than a
	 * setter.
	 */
	private final Guid guid;
	private String createdBy;
	private Date createdOn;
	private String lastModifiedBy;
	private Date lastModifiedOn;
	private BaselineIndexType containingModuleVersion;
	private boolean containingModuleVersionCurrentAtCreation;
	private long objectId;
	
	
	/**
	 * Leaves every other field at its default: objectId is 0, the flag is false, and the rest are
	 * null.
	 */
	public AbstractCacheableObject(Guid guid) {
		this.guid = guid;
	}
		
	/**
	 * Stores the Date arguments as passed, without the cloning that the setters do. The subclass
	 * copy constructors pass getter results, which are already fresh clones.
	 */
	protected AbstractCacheableObject(Guid guid, long objectId, 
			String createdBy, Date createdOn, String lastModifiedBy, Date lastModifiedOn,
			BaselineIndexType containingModuleVersion, boolean containingModuleVersionCurrentAtCreation) {

		this.guid = guid;
		this.objectId = objectId;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedOn = lastModifiedOn;
		this.containingModuleVersion = containingModuleVersion;
		this.containingModuleVersionCurrentAtCreation = containingModuleVersionCurrentAtCreation;
	}

	
	public Guid getGuid() {
		return guid;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedOn(Date createdOn) {
		// Calls clone on the argument, so a null date throws NullPointerException here. Later
		// changes to the caller's Date do not reach this object.
		this.createdOn = (Date)createdOn.clone();
	}
	public Date getCreatedOn() {
		// Returns a clone so callers cannot change the stored date, and returns null while the
		// date has never been set.
		return (null == createdOn) ? null : (Date)createdOn.clone();
	}
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}
	public void setLastModifiedOn(Date lastModifiedOn) {
		this.lastModifiedOn = (Date)lastModifiedOn.clone();
	}
	public Date getLastModifiedOn() {
		return (null == lastModifiedOn) ? null : (Date)lastModifiedOn.clone();
	}
	public void setContainingModuleVersion( BaselineIndexType containingModuleVersion )
	{
		this.containingModuleVersion = containingModuleVersion;
	}
	public BaselineIndexType getContainingModuleVersion()
	{
		return this.containingModuleVersion;
	}
	public void setContainingModuleVersionCurrentAtCreation( boolean containingModuleVersionCurrentAtCreation )
	{
		this.containingModuleVersionCurrentAtCreation = containingModuleVersionCurrentAtCreation;
	}
	public boolean isContainingModuleVersionCurrentAtCreation()
	{
		return this.containingModuleVersionCurrentAtCreation;
	}
	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}
	public long getObjectId() {
		return objectId;
	}
}
