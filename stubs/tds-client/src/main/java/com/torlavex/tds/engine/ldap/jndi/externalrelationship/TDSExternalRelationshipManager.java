/*
 * Stand-in for the directory (TDS) client library's TDSExternalRelationshipManager, which can't be had here
 * (stubs/tds-client, README). The directory keeps external relationships; this stand-in keeps them in memory while
 * it runs.
 */
package com.torlavex.tds.engine.ldap.jndi.externalrelationship;

import com.torlavex.tds.common.TDSExternalRelationshipException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * The store of external relationships between objects of different tools.
 */
public class TDSExternalRelationshipManager {

	private final List<TDSExternalRelationshipObject> relationships = new ArrayList<TDSExternalRelationshipObject>();

	public TDSExternalRelationshipManager() {
	}

	public TDSExternalObject createExternalObject(LdapContext context, String objectURN, String description, String relationshipContext,
			String relationshipEndId) throws TDSExternalRelationshipException, NamingException {
		return new TDSExternalObject(objectURN, description, relationshipContext, relationshipEndId);
	}

	/**
	 * Stores a relationship between two objects, refused when one joins them at the same ends already.
	 */
	public synchronized TDSExternalRelationshipObject createExternalRelationship(LdapContext context, TDSExternalObject first,
			TDSExternalObject second) throws TDSExternalRelationshipException, NamingException {
		for (TDSExternalRelationshipObject relationship : relationships) {
			if (!relationship.isMarkedForDelete() && relationship.joins(first, second)) {
				throw new TDSExternalRelationshipException("The relationship exists already: " + relationship.getObjectURN());
			}
		}
		TDSExternalRelationshipObject relationship = new TDSExternalRelationshipObject("urn:tds:externalrelationship:" + UUID.randomUUID(),
				first, second);
		relationships.add(relationship);
		return relationship;
	}

	/**
	 * Removes the relationship with that URN, or only marks it for deletion.
	 */
	public synchronized void removeExternalRelationship(LdapContext context, String relationshipURN, boolean markForDelete)
			throws TDSExternalRelationshipException, NamingException {
		for (Iterator<TDSExternalRelationshipObject> i = relationships.iterator(); i.hasNext();) {
			TDSExternalRelationshipObject relationship = i.next();
			if (relationship.getObjectURN().equals(relationshipURN)) {
				if (markForDelete) {
					relationship.markForDelete();
				} else {
					i.remove();
				}
				return;
			}
		}
		throw new TDSExternalRelationshipException("No relationship " + relationshipURN);
	}

	/** The relationships one of whose ends has one of the URNs. */
	public synchronized Vector<TDSExternalRelationshipObject> search(LdapContext context, Vector<String> objectURNs)
			throws TDSExternalRelationshipException, NamingException {
		Vector<TDSExternalRelationshipObject> found = new Vector<TDSExternalRelationshipObject>();
		for (TDSExternalRelationshipObject relationship : relationships) {
			for (TDSExternalObject object : relationship.getRelationshipExternalObjects()) {
				if (objectURNs.contains(object.getObjectURN())) {
					found.add(relationship);
					break;
				}
			}
		}
		return found;
	}

	/** The relationships one of whose ends is an object of the repository (urn:torlavex:repID:...) in that context. */
	public synchronized Vector<TDSExternalRelationshipObject> search(LdapContext context, String repositoryId, String relationshipContext)
			throws TDSExternalRelationshipException, NamingException {
		Vector<TDSExternalRelationshipObject> found = new Vector<TDSExternalRelationshipObject>();
		for (TDSExternalRelationshipObject relationship : relationships) {
			for (TDSExternalObject object : relationship.getRelationshipExternalObjects()) {
				if (object.getObjectURN().startsWith("urn:torlavex:" + repositoryId + ":")
						&& relationshipContext.equalsIgnoreCase(object.getAttributeIdVal("tdsExternalObjectContext"))) {
					found.add(relationship);
					break;
				}
			}
		}
		return found;
	}
}
