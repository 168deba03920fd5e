package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;

/**
 * The type of the values of attribute definitions: its fundamental type, and for an enumeration its values.
 */
public interface AttributeType extends TypeObject
{
	public String getDisplayName();

	public AttributeDefinition.Type getFundamentalType();

	public void setFundamentalType(AttributeDefinition.Type fundamentalType);

	/**
	 * Kept apart from the fundamental type; both can be set on the same type.
	 */
	public void setAlmType(String almType);
	public String getAlmType();

	/**
	 * A multi-valued type takes the values of its single-valued type through populateFrom.
	 */
	public boolean isMultiValue();

	public void setMultiValue(boolean multiValue);

	/**
	 * Further facts the server gives about the type, such as its maximum and minimum, by name.
	 */
	public void addAdditionalInformation(String name, String value);

	/**
	 * Values go in as String but come back typed as Object, so callers must cast.
	 */
	public Object getAdditionalInformation(String name);

	/**
	 * Takes every value of another type (the single-valued type a multi-valued one is made from).
	 */
	public void populateFrom(AttributeType attributeType);
}
