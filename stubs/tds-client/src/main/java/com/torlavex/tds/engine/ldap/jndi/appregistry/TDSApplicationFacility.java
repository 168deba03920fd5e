/*
 * Stand-in for the directory (TDS) client library's TDSApplicationFacility, which can't be had here
 * (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import com.torlavex.tds.engine.ldap.jndi.TDSEntry;

import org.w3c.dom.Element;

/**
 * A facility (a client that opens the application's objects) of an application server; it carries its server's
 * tdsFullyQualifiedObjectId, by which searches find it.
 */
public class TDSApplicationFacility extends TDSEntry {

	public TDSApplicationFacility(Element element, TDSApplicationServer server) {
		super(element);
		add("tdsFullyQualifiedObjectId", server.getUID());
	}

	public String getAttributeIdVal(String name) {
		return value(name);
	}
}
