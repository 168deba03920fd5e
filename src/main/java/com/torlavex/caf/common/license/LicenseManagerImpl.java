/*
 * Singleton LicenseManager that builds a new license control and license on each call, then checks
 * the license out and back in.
 */
package com.torlavex.caf.common.license;

import com.torlavex.licensing.License;
import com.torlavex.licensing.LicenseControl;
import com.torlavex.licensing.LicenseControlFactory;
import com.torlavex.licensing.LicenseException;

import java.util.Calendar;

public class LicenseManagerImpl implements LicenseManager {

	/**
	 * Created lazily by getInstance; the constructor sets no state.
	 */
	private static LicenseManagerImpl instance;
	
	private LicenseManagerImpl() throws LicenseException {

	}
	
	public static LicenseManagerImpl getInstance() throws LicenseException {
		if(instance == null) {
			instance = new LicenseManagerImpl();
		}
		return instance;
	}
	
	public void ensureFeatureLicensed(String feature, String versions, String LICENSED) throws LicenseException {
		
		Calendar cal = Calendar.getInstance();
		// The control is built from today's year, month and day. Calendar.MONTH is zero-based, so
		// March gives 2.
		LicenseControl l = LicenseControlFactory.getLicenseControl("", new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)} );
		l.useManualHeartbeats();
		l.setHeartbeatListener(null);
		// The license gets the version string, the third argument in two positions, and
		// LINGER_TIME. A LicenseException from any of these calls propagates to the caller.
		License lic = LicenseControlFactory.newLicense(versions, LICENSED, LICENSED, 2, 1, LicenseConstants.LINGER_TIME, new int[1]);
		lic.Out_Name();
		lic.In_Name();
	}
}
