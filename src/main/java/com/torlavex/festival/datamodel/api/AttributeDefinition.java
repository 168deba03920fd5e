package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.generalservices.drml.DrmlValue;

import java.util.List;

/**
 * The definition of an attribute objects may have: its name, type, default and limits. The setters further down
 * fill in what the server sends.
 */
public interface AttributeDefinition extends TypeObject
{
	/**
	 * The name shown to users; getShortName on InternalAttributeDefinition gives the other name.
	 */
	public String getDisplayName();

	/**
	 * The value an object has for this attribute until one is set; a new instance on each call.
	 */
	public AttributeValue getDefaultValue();

	/**
	 * The global definition this one specializes, or this one if it is global.
	 */
	public AttributeDefinition getGlobalDefinition();

	/**
	 * This is separate from isSystemMaintained below. setSystem and setSystemMaintained set the
	 * two flags independently.
	 */
	public boolean isSystem();

	/**
	 * True for attributes the server maintains itself (such as the time of the last change).
	 */
	public boolean isSystemMaintained();

	/**
	 * Checks that text is a value this attribute may take, and throws a DataModelException if it is not.
	 */
	public void validateDisplay(String displayValue);

	/**
	 * setSpecialized changes one flag at a time, so call this first when all the flags are to be
	 * set again.
	 */
	public void clearAllSpecializationFlags();

	public void setSpecialized(AttributeDefinitionImp.SpecializedValue value, boolean specialized);

	public void setAttributeType(AttributeType attributeType);

	public void setCurrency(String currency);

	public void setDefault(DrmlValue defaultValue);

	/**
	 * The enumeration values (by index) a specialization shows, and the order it shows them in.
	 */
	public void setEnumerationSpecialization(List<Integer> visibilityList, List<Integer> displayList);

	public void setGlobalDefinition(AttributeDefinition globalDefinition);

	public void setHistory(boolean history);

	public void setInherits(boolean inherits);

	public void setMandatory(boolean mandatory);

	/**
	 * Limits arrive here as text. getMinimumValue and getMaximumValue on
	 * InternalAttributeDefinition read them back as AttributeValues.
	 */
	public void setMaximum(String maximum);

	public void setMinimum(String minimum);

	/**
	 * Read back through InternalAttributeDefinition.getParentDefinition.
	 */
	public void setParentDefinition(AttributeDefinition parentDefinition);

	public void setPrecision(int precision);

	public void setPrivate(boolean isPrivate);

	public void setShortName(String shortName);

	public void setSystem(boolean system);

	public void setSystemMaintained(boolean systemMaintained);

	/**
	 * The fundamental types of attribute values.
	 */
	public static enum Type
	{
		BOOLEAN,
		DATE_TIME,
		DECIMAL,
		ENUMERATION,
		MONETARY,
		NUMBER,
		STRING,
		TEXT,
		USERNAME,
		YES_NO
	}
}
