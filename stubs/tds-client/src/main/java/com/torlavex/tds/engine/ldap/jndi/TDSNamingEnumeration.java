/*
 * Stand-in for the directory (TDS) client library's TDSNamingEnumeration, which can't be had here
 * (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi;

import java.util.Iterator;
import java.util.List;

/**
 * The entries a search found, one after the other.
 */
public class TDSNamingEnumeration {

	private final Iterator<?> results;

	TDSNamingEnumeration(List<?> results) {
		this.results = results.iterator();
	}

	public boolean hasMore() {
		return results.hasNext();
	}

	public Object next() {
		return results.next();
	}
}
