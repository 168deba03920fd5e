package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * Look-ups a repository answers without loading objects into the data model: URNs and guids of items, the document
 * an item lies in, and the projects.
 */
public interface DataModelUtilities
{
	/**
	 * getUrn and getGuid map in opposite directions between the two identifiers of one item.
	 */
	public Urn getUrn(Guid guid);

	public Guid getGuid(Urn urn);

	public Guid getContainingDocument(Guid guid);

	public IdentifiableObjectSet<HierarchyObject> getProjects();
}
