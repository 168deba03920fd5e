package com.torlavex.festival.generic;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The basic details of a hierarchy item as a server's generic operations report them: its guid, the value of its
 * primary attribute and its kind.
 */
public interface ScriptTreeNode
{
	/**
	 * Identifies the item in calls such as getBasicDetails and getChildrenBasicDetails.
	 */
	public Guid getGuid();

	public String getPrimaryAttributeValue();

	public Kind.KindType getType();
}
