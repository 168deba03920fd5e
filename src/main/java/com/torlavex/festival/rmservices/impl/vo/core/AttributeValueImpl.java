package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a attribute value in Festival data model.
 * 
 * This object is immutable.
 * 
 *
 */
@Immutable
@ThreadSafe
public class AttributeValueImpl implements AttributeValue {
    
	/**
	 * Make this object serializable
	 */
    public static final long serialVersionUID = 1L; 

    /** Drml value of the attribute value */
	private final DrmlValue drmlValue;
	/** Attribute guid of the attribute value */
	private final Guid attributeDefinition;
	/** Display name of the attribute value */
	private final String displayName;
	/** Type of the attribute value */
	private final ValueType valueType; 
	/** User permissions of the attribute value */
	private final UserPermissions userPermissions;
		
	/**
	 * Constructor for attribute value impl class
	 *
	 * @param drmlValue drml for the value
	 * @param displayName use the given name in the column
	 * @param attributeDefinition guid of the attribute, might be unknown
	 * @param type type of the value
	 * @param userPermissions the computed user permissions
	 */
	public AttributeValueImpl(DrmlValue drmlValue, String displayName, Guid attributeDefinition,
	        ValueType type, UserPermissions userPermissions) {
		this.drmlValue = drmlValue;
		this.displayName = displayName;
		this.attributeDefinition = attributeDefinition;
		this.valueType = type;

		// Permissions are the only required argument; the value, the name, the guid and the type
		// may all be null, and the guid is null for table cells.
		if(null == userPermissions){
		    throw new IllegalArgumentException("Permissions cannot be null");
		}
		this.userPermissions = userPermissions;
	}
	
	/**
	 * @see AttributeValue#getAttributeDefinition()
	 */
	public Guid getAttributeDefinition() {
		return this.attributeDefinition;
	}
	/**
	 * @see AttributeValue#getDisplayName()
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	/**
	 * @see AttributeValue#getValue()
	 */
	public DrmlValue getValue() {
		return this.drmlValue;
	}
	
	/**
	 * @see AttributeValue#getType()
	 */
    public ValueType getType() {
        return this.valueType;
    }

    /**
     * @see AttributeValue#getUserPermissions()
     */
    public UserPermissions getUserPermissions() {
        return this.userPermissions;
    }	
}
