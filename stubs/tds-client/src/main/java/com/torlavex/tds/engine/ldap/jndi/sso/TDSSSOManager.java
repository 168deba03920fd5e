/*
 * Stand-in for the directory (TDS) client library's TDSSSOManager, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.sso;

import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.naming.ldap.LdapContext;

/**
 * Single sign-on: hands authenticated users tokens and tells whose a token is.
 */
public class TDSSSOManager {

	private final Map<String, TDSUser> users = new HashMap<String, TDSUser>();

	public TDSSSOManager() {
	}

	public synchronized TDSSSOToken[] getSSONavigationToken(LdapContext context, TDSUser user) {
		TDSSSOToken token = new TDSSSOToken("TDS_SSO_TOKEN", UUID.randomUUID().toString());
		users.put(token.getTokenValue(), user);
		return new TDSSSOToken[] { token };
	}

	/** The user one of the tokens was handed to, or null when none was handed out here. */
	public synchronized TDSUser validateSSOToken(LdapContext context, TDSSSOToken[] tokens) throws TDSSSOException {
		for (TDSSSOToken token : tokens) {
			if (users.containsKey(token.getTokenValue())) {
				return users.get(token.getTokenValue());
			}
		}
		return null;
	}
}
