package com.torlavex.festival.datamodel.api;

import java.util.List;

/**
 * An attribute type whose values are listed: each value has an index, and the sort list gives the indexes in the
 * order the values are shown.
 */
public interface Enumeration extends AttributeType
{
	public void setBaseType(String baseType);

	/**
	 * @param values the values by index (an index no longer used holds null)
	 * @param sortList the indexes in sort order
	 */
	public void setEnumerationValues(List<String> values, List<Integer> sortList);

	/**
	 * Takes an index, not a sort position. With a sort list of [2, 0, 1], the first value shown is
	 * getValue(2).
	 */
	public String getValue(Integer index);

	public List<Integer> getSortList();

	/**
	 * The index the next value added takes.
	 */
	public int getNextIndex();
}
