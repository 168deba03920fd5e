/*
 * Stand-in for the directory (TDS) client library's TDSExternalRelationshipObject, which can't be had here
 * (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.externalrelationship;

import java.util.Objects;
import java.util.Vector;

/**
 * A relationship between two external objects, known by its own URN; it may be marked for deletion.
 */
public class TDSExternalRelationshipObject {

	private final String objectURN;
	private final Vector<TDSExternalObject> objects = new Vector<TDSExternalObject>();
	private boolean markedForDelete;

	TDSExternalRelationshipObject(String objectURN, TDSExternalObject first, TDSExternalObject second) {
		this.objectURN = objectURN;
		objects.add(first);
		objects.add(second);
	}

	public String getObjectURN() {
		return objectURN;
	}

	/** The two ends, in the order the relationship was created with. */
	public Vector<TDSExternalObject> getRelationshipExternalObjects() {
		return new Vector<TDSExternalObject>(objects);
	}

	/** The id of the end the object with that URN stands at, or null when it is not an end of this relationship. */
	public String getExternalRelationshipEndId(String objectURN) {
		for (TDSExternalObject object : objects) {
			if (object.getObjectURN().equals(objectURN)) {
				return object.getRelationshipEndId();
			}
		}
		return null;
	}

	public boolean isMarkedForDelete() {
		return markedForDelete;
	}

	void markForDelete() {
		markedForDelete = true;
	}

	/** Whether the relationship joins the same two objects at the same two ends. */
	boolean joins(TDSExternalObject first, TDSExternalObject second) {
		return joinsInOrder(objects.get(0), objects.get(1), first, second) || joinsInOrder(objects.get(1), objects.get(0), first, second);
	}

	private static boolean joinsInOrder(TDSExternalObject end1, TDSExternalObject end2, TDSExternalObject first, TDSExternalObject second) {
		return end1.getObjectURN().equals(first.getObjectURN()) && Objects.equals(end1.getRelationshipEndId(), first.getRelationshipEndId())
				&& end2.getObjectURN().equals(second.getObjectURN()) && Objects.equals(end2.getRelationshipEndId(), second.getRelationshipEndId());
	}
}
