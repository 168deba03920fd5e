/*
 * Feature names, plus the linger time passed when a license is created; 5*60 evaluates to 300.
 */
package com.torlavex.caf.common.license;

public class LicenseConstants {

	public static final String TEAMWEBTOP = "TeamWebTop"; 
	public static final String TAU_WEB_ACCESS_REVIEW = "Tau_Web_Access_Review";
	public static final int LINGER_TIME=5*60;

}
