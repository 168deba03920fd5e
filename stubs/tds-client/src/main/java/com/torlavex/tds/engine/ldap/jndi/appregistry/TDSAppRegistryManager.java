/*
 * Stand-in for the directory (TDS) client library's TDSAppRegistryManager, which can't be had here
 * (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import com.torlavex.tds.common.TDSException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.naming.ldap.LdapContext;

/**
 * The application registry's services.
 */
public class TDSAppRegistryManager {

	private static TDSAppRegistryManager instance;

	private TDSAppRegistryManager() {
	}

	public static synchronized TDSAppRegistryManager getInstance() {
		if (instance == null) {
			instance = new TDSAppRegistryManager();
		}
		return instance;
	}

	/**
	 * The URL that opens an object through the facility: its tdsBaseURL with the object's URN as parameter urn.
	 */
	public Vector<String> generateApplicationFacilityURLs(LdapContext context, TDSApplicationFacility facility, String urn)
			throws TDSException {
		String baseUrl = facility.getAttributeIdVal("tdsBaseURL");
		if (baseUrl == null) {
			throw new TDSException("The facility has no tdsBaseURL");
		}
		Vector<String> urls = new Vector<String>();
		urls.add(baseUrl + (baseUrl.indexOf('?') < 0 ? "?" : "&") + "urn=" + URLEncoder.encode(urn, StandardCharsets.UTF_8));
		return urls;
	}
}
