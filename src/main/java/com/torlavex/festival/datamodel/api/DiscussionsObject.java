package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Identifiable;

import java.util.Date;

/**
 * Common interface for interacting with Discussions and ARLCommentsSync_DocumentDiscussion objects
 */
public interface DiscussionsObject extends Identifiable {

	/**
	 * @return the user that created this discussion
	 */
	public String getCreatedBy();

	/**
	 * @return date the discussion was created
	 */
	public Date getCreatedOn();

	/**
	 * @return the user that last modified this discussion
	 */
	public String getLastModifiedBy();

	/**
	 * @return date this discussion was last modified
	 */
	public Date getLastModifiedOn();
	
	/**
	 * Gets the baseline index of the parent that this discussion was created under, in string form.
	 */
	public String getContainingModuleVersion();

	/**
	 * Returns boolean whether the module version was current at the time the discussion was created
	 */
	public boolean wasContainingModuleVersionCurrentAtCreation();

}
