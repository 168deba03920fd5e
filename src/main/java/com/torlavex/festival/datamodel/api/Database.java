/*
 * Entry point for a data store. Hierarchy objects, attribute definitions, enumerations and kinds
 * are looked up by guid, created, or listed at global scope, and pending edits are written or
 * discarded in a single call.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;

public interface Database extends ContainerObject{
	
	public HierarchyObject findHierarchyObject(Guid guid);
	
	public HierarchyObject findHierarchyObjectIfCached(Guid guid);
	
	public void addBaseKind(Kind.KindType baseKind, Kind kind);
		
	public AttributeDefinition createAttributeDefinition();
	
	public AttributeDefinition findAttributeDefinition(Guid guid);
		
	public AttributeDefinition findGlobalAttributeDefinition(String name);		
	
	public Collection<AttributeDefinition> getGlobalAttributeDefinitions();
	
	public Enumeration createEnumeration();
	
	public Enumeration findEnumeration(Guid guid);

	public Collection<Enumeration> getGlobalEnumerations();
	
	public Kind createKind();

	public Kind findKind(Guid guid);

	public Kind findGlobalKind(String name);

	public Collection<Kind> getGlobalKinds();	
	
	public Kind getBaseKind(Kind.KindType baseKind);
	
	public void writeAllChanges();
	
	public void discardAllChanges();
	
	/**
	 * Both invalidation calls take a long timestamp along with their scope: the whole store here,
	 * and one document's type system in the method below.
	 */
	public void invalidateAll(long timestamp);

	public void invalidateTypeSystemForDoc(Guid documentGuid, long timestamp);
	
	public Guid getLastModifiedOnAttributeGuid();
	
	public Guid getLastModifiedTimeAttributeGuid();

	public Guid getLastModifiedByAttributeGuid();
}
