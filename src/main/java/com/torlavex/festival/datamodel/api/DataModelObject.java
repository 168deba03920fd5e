package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

/**
 * An item of the data model that has an identity on the server, and that may exist only locally until it is
 * written (isNew).
 */
public interface DataModelObject extends Identifiable
{
	/**
	 * The guid changes once a new object is written, so a guid held from before may no longer find
	 * it (see HierarchyObject.updateChildTemporaryGuid).
	 */
	public Guid getGuid();

	/**
	 * True while the object has not been created on the server, so its guid is a temporary one.
	 */
	public boolean isNew();

	public LockInfo.LockType getLockType();
}
