/*
 * Stand-in for the licensing client library's LicenseControlFactory, which can't be had here (stubs/licensing-client,
 * README). There is no licence server here, so it refuses every licence: the licence check stays in force.
 */
package com.torlavex.licensing;

/**
 * Hands out the licence control and licences; this stand-in refuses them all.
 */
public class LicenseControlFactory {

	private LicenseControlFactory() {
	}

	public static LicenseControl getLicenseControl(String licenseSource, int[] date) throws LicenseException {
		throw new LicenseException("Not licensed");
	}

	public static License newLicense(String versions, String feature, String toolNumber, int count, int heartbeats, int lingerSeconds,
			int[] status) throws LicenseException {
		throw new LicenseException("Not licensed");
	}
}
