package com.torlavex.festival.datamodel.impl.data.tests;

import com.torlavex.festival.datamodel.impl.util.Base64;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.io.Serializable;

/**
 * Guid implementation used for tests.
 */
public class TestGuid implements Guid, Serializable
{
	/**
	 * determines class uniqueness regarding serialization.
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * The first two characters defines the object type. TestGuid always has 'AA.' 
	 */
	public static final String TYPE_PREFIX = "AA";
	
	/**
	 * A valid string is exactly 32 characters: the first 21 are the object id and the last 11 hold
	 * the version.
	 */
	private static final int GUID_LENGTH = 32;
	
	/**
	 * ID length without version number.
	 */
	private static final int ID_LENGTH = 21;
	
	/**
	 * Guid string.
	 */
	private final String completeGuid;
	
	/**
	 * Id.
	 */
	private final String objectId;
	
	/**
	 * Guid version number
	 */
	private long versionNumber = -1;

	/**
	 * Repository ID
	 */
	private static final String DEFAULT_REPOSITORY_IDENTIFIER = "test:repository";
	
	/**
	 * Create test guid
	 * 
	 * @param completeGuid_
	 *            Guid string 
	 */
	public TestGuid(String completeGuid_)
	{
		// A null string, a wrong length or a prefix other than TYPE_PREFIX throws INVALID_GUID, so
		// every built instance has a 32-character string.
		if(completeGuid_!=null && completeGuid_.length()==GUID_LENGTH && completeGuid_.startsWith(TYPE_PREFIX))
		{
			completeGuid = completeGuid_;
			// For example, in a 32-character string, characters 0 to 20 form the objectId and
			// characters 21 to 31 are decoded as the version.
			objectId = completeGuid_.substring(0,ID_LENGTH);
		}
		else
			throw new InternalException(InternalException.Reason.INVALID_GUID, new Object[]{completeGuid_});
	}
	
	/**
	 * Copy test guid
	 * 
	 * @param guid
	 *            Guid to copy
	 */
	public TestGuid(TestGuid guid)
	{
		completeGuid = guid.completeGuid;
		objectId =  guid.objectId;
		// A version that has not been decoded yet is copied as -1, so the copy decodes it on
		// demand.
		versionNumber = guid.versionNumber;
	}

	/**
	 * To string.
	 */
	@Override
	public String toString()
	{
		return completeGuid;
	}

	/**
	 * Equals using Guid.
	 */
	@Override
	public boolean equals(Object testObject)
	{
		// Equality and hashCode both use the whole string, version included, so two versions of
		// one object are different keys.
		if(testObject==null)
			return false;
		if(!(testObject instanceof TestGuid))
			return false;
		TestGuid testGuid = (TestGuid) testObject;
		return testGuid.completeGuid.equals(completeGuid);
	}

	/**
	 * Hash code by Guid.
	 */
	@Override
	public int hashCode()
	{
		return completeGuid.hashCode();
	}

	/**
	 * Object id.
	 * 
	 * @return Object id.
	 */
	public String getObjectId()
	{
		return objectId;
	}


	/**
	 * Guid is later version than argument.
	 */
	public boolean isLaterThan(Guid testGuid)
	{
		if(!(testGuid instanceof TestGuid))
			return false;
		if(!objectId.equals(testGuid.getObjectId()))
			return false;
		// Only two TestGuids with the same objectId are comparable; anything else gives false from
		// both isLaterThan and isEarlierThan.
		return getVersion() > testGuid.getVersion();
	}

	/**
	 * Guid is earlier version than argument.
	 */
	public boolean isEarlierThan(Guid testGuid)
	{
		if(!(testGuid instanceof TestGuid))
			return false;
		if(!objectId.equals(testGuid.getObjectId()))
			return false;
		return getVersion() < testGuid.getVersion();
	}

	/**
	 * Is this object the same as argument. 
	 * Circumvents version check by comparing id without version number.
	 */
	public boolean isEqualId(Guid guid)
	{
		if(guid == null)
			return false;
		if(!(guid instanceof TestGuid))
			return false;
		return guid.getObjectId().equals(objectId);
	}

	/**
	 * @return Version number.
	 */
	public long getVersion()
	{
		// -1 means not yet decoded; the version is decoded once from the last 11 characters and
		// then cached.
		if(versionNumber < 0)
			versionNumber = Base64.decodeToLong(completeGuid, ID_LENGTH, GUID_LENGTH);
		return versionNumber;
	}

	/**
	 * Is this Guid a specific version.
	 * @return Is this Guid a specific version.
	 */
	public boolean isVersioned()
	{
		// A version of 0 means the Guid names no particular version.
		return getVersion() != 0;
	}

	/**
	 * @return Repository the Guid belongs to.
	 */
	public String getRepositoryIdentifier()
	{
		return DEFAULT_REPOSITORY_IDENTIFIER;
	}

	/**
	 * Is this Guid a module or specific module version.
	 * @return Is this Guid a module.
	 */
	public boolean isModule()
	{
		return false;
	}

	public boolean isVersionOf(Guid guid) 
	{
		// Only a TestGuid whose version number resolves counts
		if ( guid instanceof TestGuid && ((TestGuid)guid).getVersion() != -1 )
		{
			return objectId.equals(((TestGuid)guid).objectId);
		}
		return false;
	}
	
}
