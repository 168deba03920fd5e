/*
 * A hierarchy object that also exposes a source and a target, each as an object or a guid, plus
 * lookups of the opposite end and an isEcho flag.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

public interface Link extends HierarchyObject{
	public HierarchyObject getSource();
	public HierarchyObject getTarget();
	
	public HierarchyObject getOpposite(HierarchyObject object);	
	public Guid getOppositeGuid(Guid guid);
	
	public void setSourceGuid(Guid guid);
	public void setTargetGuid(Guid guid);

	public Guid getSourceGuid();
	public Guid getTargetGuid();
	
	public boolean isEcho();
	
	
}
