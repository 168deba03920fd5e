/*
 * Stand-in for the directory (TDS) client library's TDSExternalObject, which can't be had here
 * (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.externalrelationship;

import com.torlavex.tds.engine.ldap.jndi.TDSEntry;

/**
 * One end of an external relationship: an object of some tool, by URN, with its description, its context and the
 * id of the relationship end it stands at.
 */
public class TDSExternalObject extends TDSEntry {

	private final String objectURN;
	private final String relationshipEndId;

	TDSExternalObject(String objectURN, String description, String context, String relationshipEndId) {
		this.objectURN = objectURN;
		this.relationshipEndId = relationshipEndId;
		add("tdsExternalObjectDescription", description);
		add("tdsExternalObjectContext", context);
	}

	public String getObjectURN() {
		return objectURN;
	}

	public String getAttributeIdVal(String name) {
		return value(name);
	}

	String getRelationshipEndId() {
		return relationshipEndId;
	}
}
