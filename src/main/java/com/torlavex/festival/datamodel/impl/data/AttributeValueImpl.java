package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;

import javax.xml.stream.XMLStreamException;

/**
 * The value of an attribute of an object, with the permissions the user has on it. A value is defined unless it is
 * marked undefined (the definition's default standing in) or cleared; setting the DRML value leaves that as it is.
 * Two values are equal when their DRML, flags and permissions are.
 */
public class AttributeValueImpl implements AttributeValue
{
	private final UserPermissions userPermissions;
	/**
	 * A new value is defined, with empty DRML.
	 */
	private DrmlValue value = DrmlValueImpl.EMPTY_DRML;
	private boolean defined = true;
	private boolean deferred;

	public AttributeValueImpl(UserPermissions userPermissions)
	{
		this.userPermissions = userPermissions;
	}

	public String getDisplayValue(AttributeDefinition definition)
	{
		try
		{
			return DrmlTransformations.transformValueToPlainTextString(value);
		}
		catch (XMLStreamException e)
		{
			// Wrapped unchecked, since getDisplayValue declares no exception.
			throw new InternalException(e);
		}
	}

	public boolean isDefined()
	{
		return defined;
	}

	public void setUndefined(boolean undefined)
	{
		this.defined = !undefined;
	}

	public boolean isBlank()
	{
		// An undefined value is blank whatever its DRML holds.
		return !defined || value.isConcreteValueBlank();
	}

	public void setDisplayValue(AttributeDefinition attributeDef, String displayValue)
	{
		// Validated before the value is touched.
		attributeDef.validateDisplay(displayValue);
		setDisplayValue(displayValue);
	}

	public void setDisplayValue(String displayValue)
	{
		// Null clears the value: empty DRML and undefined. An empty string instead gives a defined
		// value from empty text.
		if (displayValue == null)
		{
			clear();
		}
		else
		{
			value = DrmlTransformations.transformPlainTextToDrmlValue(displayValue);
			defined = true;
		}
	}

	public String getServerPlainValue(AttributeDefinition attributeDef)
	{
		// The display text is converted by the internal definition. A null definition fails with a
		// NullPointerException.
		return InterfaceBroker.getInternalAttributeDefinition(attributeDef).convertToServer(getDisplayValue(attributeDef));
	}

	public void clear()
	{
		value = DrmlValueImpl.EMPTY_DRML;
		defined = false;
	}

	public DrmlValue getValue()
	{
		return value;
	}

	public void setValue(DrmlValue value)
	{
		// The defined flag is left as it is: a value set on an undefined attribute stays undefined
		// until setUndefined(false).
		this.value = value;
	}

	public UserPermissions getUserPermissions()
	{
		return userPermissions;
	}

	public boolean isDeferred()
	{
		return deferred;
	}

	/**
	 * Marks the value as a placeholder until the server's deferred data arrives.
	 */
	public void setDeferred()
	{
		// This class never clears the flag once it is set.
		this.deferred = true;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof AttributeValueImpl))
			return false;
		AttributeValueImpl that = (AttributeValueImpl)other;
		// DRML is compared by its string form, so two distinct DrmlValue objects with the same
		// text are equal.
		return defined == that.defined && deferred == that.deferred
				&& String.valueOf(value).equals(String.valueOf(that.value))
				&& (userPermissions == null ? that.userPermissions == null : userPermissions.equals(that.userPermissions));
	}

	@Override
	public int hashCode()
	{
		// Hashes the DRML string only, which equals also compares, so equal values hash alike.
		return String.valueOf(value).hashCode();
	}
}
