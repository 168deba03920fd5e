/*
 * Contract for a check that throws LicenseException when the named feature cannot be licensed.
 */
package com.torlavex.caf.common.license;

import com.torlavex.licensing.LicenseException;

public interface LicenseManager {	
	
	public void ensureFeatureLicensed(String feature, String versionString, String toolNumber) throws LicenseException;
}
