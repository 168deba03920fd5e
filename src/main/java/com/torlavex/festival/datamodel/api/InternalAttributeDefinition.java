package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * The view of an attribute definition that the data model and the adapters use to write values and definitions to
 * a server (InterfaceBroker.getInternalAttributeDefinition).
 */
public interface InternalAttributeDefinition extends AttributeDefinition
{
	/**
	 * The form the server takes of a value given as display text.
	 */
	public String convertToServer(String displayValue);

	/**
	 * getAttributeType gives the whole type; getFundamentalType gives only its Type constant.
	 */
	public AttributeType getAttributeType();

	public AttributeDefinition.Type getFundamentalType();

	public Guid getContainerGuid();

	public String getDescription();

	public String getShortName();

	public AttributeDefinition getParentDefinition();

	public AttributeValue getMaximumValue();

	public AttributeValue getMinimumValue();

	/**
	 * Check this before relying on getMinimumValue and getMaximumValue.
	 */
	public boolean hasMinMax();

	public boolean isEnumerated();

	public boolean isInherits();

	public boolean isMandatory();
	public boolean isPrivate();

	public boolean recordsHistory();

	/**
	 * Reads the flags that setSpecialized sets one at a time.
	 */
	public boolean isSpecialized(AttributeDefinitionImp.SpecializedValue value);

	/**
	 * The enumeration's value indexes in their sort order.
	 */
	public List<Integer> getSortList();

	/**
	 * getDisplayList and getVisibilityList read back, as lists of indexes, what
	 * setEnumerationSpecialization took.
	 */
	public List<Integer> getDisplayList();

	public List<Integer> getVisibilityList();

	/**
	 * Value indexes added to, and removed from, the enumeration of a specialization.
	 */
	public List<Integer> getAddedIndexList();

	public List<Integer> getRemovedIndexList();
}
