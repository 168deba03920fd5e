/*
 * Stand-in for the directory (TDS) client library's TDSApplicationServer, which can't be had here
 * (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import com.torlavex.tds.engine.ldap.jndi.TDSEntry;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * An application server registered in the directory, known by its tdsFullyQualifiedObjectId.
 */
public class TDSApplicationServer extends TDSEntry {

	public TDSApplicationServer(Element element) {
		super(element);
	}

	public String getUID() {
		return value("tdsFullyQualifiedObjectId");
	}

	public String getAttributeIdVal(String name) {
		return value(name);
	}

	public Vector<String> getAttributeIdVals(String name) {
		return values(name);
	}
}
