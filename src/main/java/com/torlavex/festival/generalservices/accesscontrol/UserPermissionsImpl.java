/*
 * Supplies three fixed permission sets (full, read-only and none) as shared static instances.
 * Their constructors are private, so callers reuse these fields instead of building new ones. Each
 * nested class answers isModifiable and isReadable with constants and returns a fixed label from
 * toString. The common base class makes combineToLessPermissivePermissions throw for all three, so
 * these sets cannot be merged through that method.
 */
package com.torlavex.festival.generalservices.accesscontrol;

import com.torlavex.festival.generalservices.exception.InternalException;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable @ThreadSafe
public class UserPermissionsImpl
{
	/**
	 * Every caller shares this single instance, so its identity can be compared directly.
	 */
	public static final DefaultPermissions defaultPermissions = new DefaultPermissions();
	private static final String DEFAULT_PERMISSIONS_TO_STRING = "DEFAULT=[modify=y,read=y]";
	public static final ReadOnlyPermissions readOnlyPermissions = new ReadOnlyPermissions();
	private static final String READ_ONLY_PERMISSIONS_TO_STRING = "READ-ONLY=[modify=n,read=y]";
	public static final NoPermissions noPermissions = new NoPermissions();
	private static final String NO_PERMISSIONS_PERMISSIONS_TO_STRING = "NONE=[modify=n,read=n]";
	
	public static abstract class BaseUserPermissions
	{
		public UserPermissions combineToLessPermissivePermissions(UserPermissions otherPermissions)
		{
			// Throws on every call, whatever the argument, including null, so a fixed set never
			// yields a combined result.
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"cannot perform calculations on static permission sets");
		}
	}
	
	@Immutable
	@ThreadSafe
	public static final class NoPermissions extends BaseUserPermissions implements UserPermissions
	{
		/**
		 * The private constructor leaves the noPermissions field as the only instance.
		 */
		private NoPermissions()
		{			
		}		
		
		public boolean isModifiable()
		{
			return false;
		}

		public boolean isReadable()
		{
			return false;
		}
		
		public String toString()
		{
			return NO_PERMISSIONS_PERMISSIONS_TO_STRING;
		}
	}
	
	@Immutable @ThreadSafe
	public static final class DefaultPermissions extends BaseUserPermissions implements UserPermissions
	{
		private DefaultPermissions()
		{
			
		}
		
		public boolean isModifiable()
		{
			return true;
		}
		
		public boolean isReadable()
		{
			return true;
		}
		
		public String toString()
		{
			return DEFAULT_PERMISSIONS_TO_STRING;
		}
	}

	@Immutable @ThreadSafe
	public static final class ReadOnlyPermissions extends BaseUserPermissions implements UserPermissions
	{
		private ReadOnlyPermissions()
		{
		}		
		
		public boolean isModifiable()
		{
			return false;
		}

		public boolean isReadable()
		{
			return true;
		}
		
		public String toString()
		{
			return READ_ONLY_PERMISSIONS_TO_STRING;
		}
	}
}
