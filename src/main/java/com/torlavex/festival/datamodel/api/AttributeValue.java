package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.drml.DrmlValue;

/**
 * Represents the value of an attribute in an object. The value can be represented both as a raw DRML value
 * or as a display representation of that value, depending on the focus of the client code.
 *
 * <b>Note regarding defined vs blank:</b>
 * An attribute is 'defined' if its value is set. An attribute value that is -- for a variety of reasons --
 * is empty to the user (i.e., an empty string), is, internally, still considered 'defined.' 
 * Definition only occurs when the data used when 
 * the object was created is applied.
 * 
 */
public interface AttributeValue {

    /**
     * @return The value of this attribute as a string. If the attribute is undefined, the value for this kind of attribute is returned.
     */
    public String getDisplayValue(AttributeDefinition definition);

    /**
     * Returns true of this attribute value is defined. 
     * 
     * @return true if attribute value is defined, false otherwise.
     */
    public boolean isDefined();
    
	/**
	 * @return true if this object contains either no value at all, or something that the user considers to be nothing, such as an empty string.
	 */
	public boolean isBlank();

	/**
	 * Set the display string value of this attribute.
	 * @param displayValue The new display value.
	 */
	public void setDisplayValue(AttributeDefinition attributeDef, String displayValue);
	
	/**
	 * Get the plain text value recognized by the server.
	 */
	public String getServerPlainValue(AttributeDefinition attributeDef);

	/**
	 * Makes this attribute value undefined.
	 */
	public void clear();

	/**
	 * Set the display string value of this attribute. This method can be used for
	 * creating attributes for Kinds that have no type information. I.e., attributes
	 * of the 'virtual' Any kind.
	 * @param displayValue The new display value.
	 */
	public void setDisplayValue(String displayValue);
	
	/**
	 * @return The raw DRML value of this attribute value
	 */
	public DrmlValue getValue();
	
	/**
	 * Sets this attribute value's raw DRML value.
	 * @param value The new value for this attribute value
	 */
	public void setValue(DrmlValue value);
    

	/**
	 * The permissions that apply to this value for the current user.
	 */
	public UserPermissions getUserPermissions();
	
    /**
     * Returns true if this attribute is related to paragraph numbers and has only been set to a placeholder value.
     */
    public boolean isDeferred();    
}
