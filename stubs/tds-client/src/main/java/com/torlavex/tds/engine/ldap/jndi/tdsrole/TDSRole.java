/*
 * Stand-in for the directory (TDS) client library's TDSRole, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.tdsrole;

import com.torlavex.tds.engine.ldap.jndi.TDSEntry;

import org.w3c.dom.Element;

/**
 * A role a user holds in an application.
 */
public class TDSRole extends TDSEntry {

	public TDSRole(Element element) {
		super(element);
	}

	public String getAttrIdVal(String name) {
		return value(name);
	}
}
