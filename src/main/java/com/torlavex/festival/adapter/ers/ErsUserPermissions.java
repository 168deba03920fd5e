/*
 * Turns permission strings into shared immutable objects that expose only two flags, read and
 * modify. computePermissions checks each character, returns NONE for the empty string, and
 * otherwise returns a cached instance keyed by the exact string, building it on first use. C, D
 * and A are accepted but set no flag.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
public class ErsUserPermissions implements UserPermissions {
	
	private final boolean readable;
	private final boolean modifiable;
	private static final Map<String, ErsUserPermissions> permissionSets = new ConcurrentHashMap<String, ErsUserPermissions>();
	
	public static final ErsUserPermissions NONE = new ErsUserPermissions( new char[] {} );
	
	public static final ErsUserPermissions R    = new ErsUserPermissions( new char[] {'R'} );
	public static final ErsUserPermissions RM   = new ErsUserPermissions( new char[] {'R', 'M'} );
	
	/**
	 * The array is sorted in place because binarySearch needs sorted input; a non-negative result
	 * means the character is present. Example: {'M','R'} gives readable and modifiable.
	 */
	private ErsUserPermissions(char[] permissionsChars) {
		Arrays.sort(permissionsChars);
		this.readable = Arrays.binarySearch(permissionsChars, 'R') > -1 ;
		this.modifiable = Arrays.binarySearch(permissionsChars, 'M') > -1;
	}
	
	/**
	 * Throws IllegalStateException at the first character outside R, M, C, D, A. Example: "RX"
	 * passes R and fails at X.
	 */
	private static boolean parsePermissionString(String permissionsStr) {
        StringCharacterIterator iterator = new StringCharacterIterator(permissionsStr);
        char character =  iterator.current();
        while (character != CharacterIterator.DONE) {
            switch (character) {
            	case 'R':
            	case 'M':
            	case 'C':
            	case 'D':
            	case 'A':
            		break;
                default:
                	throw new IllegalStateException("Unknown character (" + character + ") in permission string.");
            }
            character = iterator.next();
        }
		return true;
	}

	/**
	 * Get an {@link UserPermissions} object. Shares permission sets to save memory.
	 * @param permissionsStr the permissions string
	 * @return {@link UserPermissions}
	 */
	public static UserPermissions computePermissions(final String permissionsStr) {
		// The empty string returns NONE and is never added to the cache.
		if ( "".equals(permissionsStr) ) {
			return NONE;
		}
		else {
			parsePermissionString(permissionsStr);
			// The cache key is the raw string, so "RM" and "MR" are separate entries with equal
			// flags.
			if ( null != permissionSets.get(permissionsStr) ) {
				return permissionSets.get(permissionsStr);
			}
			else {
				final char[] permChars = permissionsStr.toCharArray();
				Arrays.sort(permChars);
				final ErsUserPermissions userPermissions = new ErsUserPermissions(permChars);
				permissionSets.put(permissionsStr, userPermissions);
				return userPermissions;
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.accesscontrol.UserPermissions#combineToLessPermissivePermissions(com.torlavex.festival.generalservices.accesscontrol.UserPermissions)
	 */
	public UserPermissions combineToLessPermissivePermissions(final UserPermissions userPermissions) {
		// The result is always one of the three constants. Example: RM combined with R gives R,
		// because only one side is modifiable while both are readable.
		if ( this.isModifiable() && userPermissions.isModifiable() ) {
			return RM;
		}
		else if ( this.isReadable() && userPermissions.isReadable() ) {
			return R;
		}
		else {
			return NONE;
		}
	}
	
	/**
	 * Example: R prints "[modify=n,read=y]".
	 */
	public String toString() {
		final StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("[modify=");
		stringBuffer.append( this.isModifiable() ? "y" : "n" );
		stringBuffer.append(",read=");
		stringBuffer.append( this.isReadable() ? "y" : "n" );
		stringBuffer.append("]");
		return stringBuffer.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.accesscontrol.UserPermissions#isReadable()
	 */
	public boolean isReadable() {
		return this.readable;
	}
	
	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.accesscontrol.UserPermissions#isModifiable()
	 */
	public boolean isModifiable() {
		return this.modifiable;
	}
	
}
