/*
 * Filled in by its setters and returned to its initial state by resetLocalData. Default, maximum
 * and minimum come back as a new AttributeValueImpl on each call with default permissions, marked
 * undefined when nothing is stored. The fundamental type always comes from the attribute type, and
 * validateDisplay, hasMinMax and isEnumerated all branch on it. The display and visibility lists
 * fall back to the enumeration's sort list unless a specialization has set its own.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissionsImpl;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * An attribute definition. A specialized one (for a container) names the global definition it specializes and
 * flags which of its values it sets itself.
 */
public class AttributeDefinitionImp extends TypeObjectImp implements InternalAttributeDefinition
{
	private static final long serialVersionUID = 1L;

	/**
	 * The values a specialization may set itself rather than take from the definition it specializes.
	 */
	public static enum SpecializedValue
	{
		DEFAULT,
		DESCRIPTION,
		ENUMERATION,
		INHERITS,
		MAXIMUM,
		MINIMUM
	}

	private AttributeType attributeType;
	private AttributeDefinition globalDefinition;
	private AttributeDefinition parentDefinition;
	private DrmlValue defaultValue;
	private String shortName;
	private String currency;
	private String maximum;
	private String minimum;
	private int precision;
	private boolean history;
	private boolean inherits;
	private boolean mandatory;
	private boolean isPrivate;
	private boolean system;
	private boolean systemMaintained;
	private List<Integer> visibilityList;
	private List<Integer> displayList;
	/**
	 * Final and returned by their getters as they are, so callers edit these lists in place, and
	 * resetLocalData clears them rather than replacing them, which keeps references already handed
	 * out valid.
	 */
	private final List<Integer> addedIndexList = new ArrayList<Integer>();
	private final List<Integer> removedIndexList = new ArrayList<Integer>();
	/**
	 * Starts empty, meaning a definition specializes none of its values until setSpecialized adds
	 * one.
	 */
	private final EnumSet<SpecializedValue> specialized = EnumSet.noneOf(SpecializedValue.class);

	public AttributeDefinitionImp(Guid guid, TypeSystemManager typeSystemManager)
	{
		super(guid, typeSystemManager);
	}

	@Override
	public void resetLocalData()
	{
		// Super is reset first, then every field goes back to its initial value; nulling the two
		// enumeration lists restores their fallback to the sort list.
		super.resetLocalData();
		attributeType = null;
		globalDefinition = null;
		parentDefinition = null;
		defaultValue = null;
		shortName = null;
		currency = null;
		maximum = null;
		minimum = null;
		precision = 0;
		history = false;
		inherits = false;
		mandatory = false;
		isPrivate = false;
		system = false;
		systemMaintained = false;
		visibilityList = null;
		displayList = null;
		addedIndexList.clear();
		removedIndexList.clear();
		specialized.clear();
	}

	public AttributeValue getDefaultValue()
	{
		// A new value is built on each call, so changing the returned value never alters the
		// stored default.
		AttributeValueImpl value = new AttributeValueImpl(UserPermissionsImpl.defaultPermissions);
		if (defaultValue != null)
			value.setValue(defaultValue);
		else
			value.setUndefined(true);
		return value;
	}

	public AttributeDefinition getGlobalDefinition()
	{
		// A global definition returns itself, and so does a specialization whose global definition
		// was never set; a specialization with global G returns G.
		return isGlobal() || globalDefinition == null ? this : globalDefinition;
	}

	/**
	 * Empty text (no value) passes; otherwise the text must be a value of the attribute's type: a number, a
	 * decimal, a date in the servers' format, or a value of the enumeration (one a line if it takes several).
	 */
	public void validateDisplay(String displayValue)
	{
		// With no attribute type the fundamental type is null, so every text passes. Text of
		// spaces only is not empty here: for a number it trims to "" and fails below.
		if (displayValue == null || displayValue.length() == 0 || getFundamentalType() == null)
			return;
		switch (getFundamentalType())
		{
		case NUMBER:
		case DECIMAL:
		case MONETARY:
			try
			{
				// Only the form is checked, not precision, maximum or minimum: "12.50", "-3" and
				// "1E3" pass, while "12,5" throws INVALID_PARAMETER with the parse error as its
				// cause.
				new BigDecimal(displayValue.trim());
			}
			catch (NumberFormatException e)
			{
				throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, e, displayValue);
			}
			break;
		case DATE_TIME:
			// Trimmed text that contains a space is parsed with the server date-time pattern,
			// otherwise with the date pattern; the pattern used goes into the exception along with
			// the text.
			String pattern = ConfigurationImpl.getInstance().getStringProperty(displayValue.trim().indexOf(' ') < 0
					? ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT
					: ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				// Not lenient, so out-of-range fields such as a thirteenth month fail instead of
				// rolling over into the next year.
				format.setLenient(false);
				format.parse(displayValue.trim());
			}
			catch (ParseException e)
			{
				throw new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, e, displayValue, pattern);
			}
			break;
		case ENUMERATION:
			// Each line must be a value of the enumeration: "A\nB" checks A and then B. Lines are
			// not trimmed, and split drops trailing empty strings, so "A\n" checks only A. The
			// cast requires the attribute type to be an AttributeTypeImp.
			for (String value : displayValue.split("\n"))
			{
				if (((AttributeTypeImp)attributeType).indexOf(value) < 0)
					throw new DataModelException(DataModelException.Reason.ENUMERATION_VALUE_NOT_PRESENT, value);
			}
			break;
		// The other fundamental types accept any text.
		default:
			break;
		}
	}

	/**
	 * The servers take values in the form they are shown.
	 */
	public String convertToServer(String displayValue)
	{
		return displayValue;
	}

	public AttributeType getAttributeType()
	{
		return attributeType;
	}

	public void setAttributeType(AttributeType attributeType)
	{
		this.attributeType = attributeType;
	}

	public AttributeDefinition.Type getFundamentalType()
	{
		// Null when no attribute type is set, which makes validateDisplay skip its checks and
		// hasMinMax and isEnumerated return false.
		return attributeType == null ? null : attributeType.getFundamentalType();
	}

	public AttributeDefinition getParentDefinition()
	{
		return parentDefinition;
	}

	public void setParentDefinition(AttributeDefinition parentDefinition)
	{
		this.parentDefinition = parentDefinition;
	}

	public void setGlobalDefinition(AttributeDefinition globalDefinition)
	{
		this.globalDefinition = globalDefinition;
	}

	public void setDefault(DrmlValue defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public void setMaximum(String maximum)
	{
		this.maximum = maximum;
	}

	public void setMinimum(String minimum)
	{
		this.minimum = minimum;
	}

	public AttributeValue getMaximumValue()
	{
		return limit(maximum);
	}

	public AttributeValue getMinimumValue()
	{
		return limit(minimum);
	}

	/**
	 * The limits are kept as plain text and turned into a DrmlValue on each call, and a null limit
	 * gives an undefined value.
	 */
	private AttributeValue limit(String limit)
	{
		AttributeValueImpl value = new AttributeValueImpl(UserPermissionsImpl.defaultPermissions);
		if (limit == null)
			value.setUndefined(true);
		else
			value.setValue(DrmlTransformations.transformPlainTextToDrmlValue(limit));
		return value;
	}

	/**
	 * Numbers and dates have a maximum and a minimum.
	 */
	public boolean hasMinMax()
	{
		// A null type falls through to false.
		AttributeDefinition.Type type = getFundamentalType();
		return type == AttributeDefinition.Type.NUMBER || type == AttributeDefinition.Type.DECIMAL
				|| type == AttributeDefinition.Type.MONETARY || type == AttributeDefinition.Type.DATE_TIME;
	}

	public void setPrecision(int precision)
	{
		this.precision = precision;
	}

	public boolean recordsHistory()
	{
		return history;
	}

	public void setHistory(boolean history)
	{
		this.history = history;
	}

	public boolean isInherits()
	{
		return inherits;
	}

	public void setInherits(boolean inherits)
	{
		this.inherits = inherits;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public void setPrivate(boolean isPrivate)
	{
		this.isPrivate = isPrivate;
	}

	public boolean isPrivate()
	{
		return isPrivate;
	}

	public boolean isSystem()
	{
		return system;
	}

	public void setSystem(boolean system)
	{
		this.system = system;
	}

	public boolean isSystemMaintained()
	{
		return systemMaintained;
	}

	public void setSystemMaintained(boolean systemMaintained)
	{
		this.systemMaintained = systemMaintained;
	}

	public boolean isEnumerated()
	{
		return getFundamentalType() == AttributeDefinition.Type.ENUMERATION;
	}

	public boolean isSpecialized(SpecializedValue value)
	{
		return specialized.contains(value);
	}

	public void setSpecialized(SpecializedValue value, boolean isSpecialized)
	{
		if (isSpecialized)
			specialized.add(value);
		else
			specialized.remove(value);
	}

	public void clearAllSpecializationFlags()
	{
		// Clears only the flags; resetLocalData clears them along with everything else.
		specialized.clear();
	}

	public void setEnumerationSpecialization(List<Integer> visibilityList, List<Integer> displayList)
	{
		// Stores the lists themselves, not copies, and passing null brings back the fallback to
		// the sort list.
		this.visibilityList = visibilityList;
		this.displayList = displayList;
	}

	public List<Integer> getSortList()
	{
		// Only an attribute type that is an Enumeration has a sort list; any other type, or none,
		// gives an empty list that cannot be modified.
		if (attributeType instanceof Enumeration)
			return ((Enumeration)attributeType).getSortList();
		return Collections.emptyList();
	}

	public List<Integer> getDisplayList()
	{
		// A specialization's own display list wins; otherwise the enumeration's sort order is
		// used.
		return displayList != null ? displayList : getSortList();
	}

	public List<Integer> getVisibilityList()
	{
		return visibilityList != null ? visibilityList : getSortList();
	}

	public List<Integer> getAddedIndexList()
	{
		// The live list, which callers fill and empty in place until resetLocalData clears it.
		return addedIndexList;
	}

	public List<Integer> getRemovedIndexList()
	{
		return removedIndexList;
	}
}
