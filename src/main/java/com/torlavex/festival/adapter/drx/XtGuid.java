package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.impl.util.Base64;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.io.Serializable;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@Immutable
public class XtGuid implements Guid, Serializable
{
    public static final long serialVersionUID = 1;
    public final static String TYPE_PREFIX = "AA";
    private final static int GUID_LENGTH = 32;
    private final static int ID_LENGTH = 21;
    private final static int HOME_SERVER_START_INDEX = 6;
    private final static int HOME_SERVER_END_INDEX = 10;
    private final String completeGuid;
    private final String objectId;
    public static final String REPOSITORY_IDENTIFIER_PREFIX = "xt-";
    private final long versionNumber;

    /**
     * @param stringGuid
     * A guid in string format.
     * 
     * Throws an InternalException containing InternalException.Reason.INVALID_GUID 
     * if the input string is not a valid guid.
     * 
     * This will only throw without creating a valid XtGuid
     * if it received a null pointer or if the string is not a
     * valid guid.  Nothing else in this class could produce
     * an invalid XtGuid if this were created from a valid
     * one.
     */
    public XtGuid(String stringGuid) {
        // A valid guid has exactly 32 characters and begins with TYPE_PREFIX.
        if ((stringGuid == null) || (stringGuid.length() != GUID_LENGTH)
                || !stringGuid.startsWith(TYPE_PREFIX)) {
        	throw new InternalException(InternalException.Reason.INVALID_GUID,stringGuid);
        }

        this.completeGuid = stringGuid;
        // The first 21 characters identify the object; the last 11 encode the version.
        this.objectId = completeGuid.substring(0, ID_LENGTH);
        // Base64 decoding runs from index 21 up to 32.
        this.versionNumber = Base64.decodeToLong(completeGuid, ID_LENGTH, GUID_LENGTH);
    }

    /**
     * @param guid 
     * The guid to use, which cannot be null.  
     * 
     * This constructor copies all the members from the one input
     * guid to the newly created XtGuid.
     * 
     * Nothing in this class could produce an invalid XtGuid 
     * from a valid one.
     */
    public XtGuid(XtGuid guid) {
        this.completeGuid = guid.completeGuid;
        this.objectId = guid.objectId;
        this.versionNumber = guid.versionNumber;
    }

    public String toString() {
        return completeGuid;
    }

    public boolean equals(Object testObject) {
        if (testObject == null) {
            return false;
        }
        if (!(testObject instanceof XtGuid)) {
            return false;
        }

        XtGuid testGuid = (XtGuid) testObject;
        // Equality and hashing use only the object id, so two versions of one object are equal and
        // collide in hash sets.
        return testGuid.objectId.equals(this.objectId);
    }

    public int hashCode() {
        return this.objectId.hashCode();
    }

    /**
     * Returns the object id, which is the guid string less the version number
     * information.
     * 
     * @return the objectId of this Guid. Never null.
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * @param guid
     *            the guid to compare
     * @return true if the given guid has the same object id as this one
     *         and an older version than this one
     */
    public boolean isLaterThan(Guid guid) {
        if (!(guid instanceof XtGuid)) {
            return false;
        }
        if (!this.objectId.equals(guid.getObjectId())) {
            return false;
        }

        // The version is compared only when both guids name the same object; otherwise the result
        // is false.
        return this.getVersion() > guid.getVersion();
    }

    public boolean isEarlierThan(Guid guid) {
        if (!(guid instanceof XtGuid)) {
            return false;
        }
        if (!this.objectId.equals(guid.getObjectId())) {
            return false;
        }

        return this.getVersion() < guid.getVersion();
    }

    public boolean isEqualId(Guid guid) {
        if (guid == null) {
            return false;
        }

        if (!(guid instanceof XtGuid)) {
            return false;
        }
        return guid.getObjectId().equals(this.objectId);
    }

    public long getVersion() {
        return versionNumber;
    }

    public boolean isVersioned() {
        // Version 0 counts as unversioned.
        return getVersion() != 0L;
    }

    /**
     * @return the database ID where this Guid "lives"
     */
    public String getDatabaseId() {
    	// Characters 6 to 9 of the object id, four characters in all.
    	return objectId.substring(HOME_SERVER_START_INDEX,HOME_SERVER_END_INDEX);
    }
    
	@Override
	public boolean isModule() {
		return false;
	}

	public boolean isVersionOf(Guid guid) {
		if(!(guid instanceof XtGuid)) {
			return false;
		}
		XtGuid other = (XtGuid)guid;
		// True only when the other guid carries a non-zero version and the same object id; the
		// version of this guid is not checked.
		if (other.versionNumber!=0L) {
			String thisObjectId = this.objectId;
			String otherObjectId = other.objectId;
			return thisObjectId.equals(otherObjectId);
		} 
    	return false;
	}
}
