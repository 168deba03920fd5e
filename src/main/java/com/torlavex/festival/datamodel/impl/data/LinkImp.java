package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * What links and link sets share: a source and a target.
 */
public interface LinkImp
{
	Guid getSourceGuid();

	void setSourceGuid(Guid guid);

	Guid getTargetGuid();

	void setTargetGuid(Guid guid);

	/**
	 * The end that is not the given one, or null if the guid is neither end.
	 */
	Guid getOppositeGuid(Guid guid);

	HierarchyObject getSource();

	HierarchyObject getTarget();

	/**
	 * The object at the other end of the link from the given one, by way of getOppositeGuid.
	 */
	HierarchyObject getOpposite(HierarchyObject hierarchyObject);

	boolean isEcho();
}
