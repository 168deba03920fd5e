/*
 * Stand-in for the directory (TDS) client library's TDSSSOToken, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.sso;

/**
 * A named single sign-on token.
 */
public class TDSSSOToken {

	private final String name;
	private final String value;

	public TDSSSOToken(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getTokenValue() {
		return value;
	}
}
