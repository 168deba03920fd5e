/*
 * Contract for a permission set that reports read and modify rights and merges with another set.
 */
package com.torlavex.festival.generalservices.accesscontrol;

public interface UserPermissions
{
	public UserPermissions combineToLessPermissivePermissions(UserPermissions otherPermissions);
	
	public boolean isModifiable();

	public boolean isReadable();

}
