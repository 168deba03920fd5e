package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A hierarchy object whose kind the adapter does not recognise.
 */
public class UnknownObjectImp extends HierarchyObjectImp
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds nothing to HierarchyObjectImp; only the type marks the kind as unrecognised.
	 */
	public UnknownObjectImp(Guid guid)
	{
		super(guid);
	}
}
