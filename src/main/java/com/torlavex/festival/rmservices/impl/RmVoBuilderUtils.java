package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Builds the value objects of the services from the data model's type system.
 */
public final class RmVoBuilderUtils {

    /**
     * The ALM type of a date-time attribute type that holds dates only.
     */
    private static final String DATE_ALM_TYPE = "Date";

    private RmVoBuilderUtils() {
    }

    /**
     * The type of an attribute's values: numbers are integers, decimals and money decimals, a date-time type that
     * holds dates only is a date, an enumeration carries its values (by index, those the definition shows) and
     * whether a value holds several, and a number or date with both a minimum and a maximum carries them.
     */
    public static ValueType makeValueType(AttributeDefinition attributeDefinition) {
        InternalAttributeDefinition definition = (InternalAttributeDefinition) attributeDefinition;
        List<ValueTypeImpl.Constraint<?>> constraints = new ArrayList<ValueTypeImpl.Constraint<?>>();
        ValueType.FundamentalType fundamentalType;
        AttributeDefinition.Type type = definition.getFundamentalType();
        // A null type is switched as BOOLEAN, which has no case here, so it falls to OTHER;
        // switching on null itself would throw a NullPointerException.
        switch (type == null ? AttributeDefinition.Type.BOOLEAN : type) {
        case TEXT:
            fundamentalType = ValueType.FundamentalType.TEXT;
            break;
        case STRING:
            fundamentalType = ValueType.FundamentalType.STRING;
            break;
        case USERNAME:
            fundamentalType = ValueType.FundamentalType.USERNAME;
            break;
        case NUMBER:
            fundamentalType = ValueType.FundamentalType.INTEGER;
            break;
        case DECIMAL:
        case MONETARY:
            fundamentalType = ValueType.FundamentalType.DECIMAL;
            break;
        case DATE_TIME:
            // Only the ALM type "Date" gives DATE, and equals is called on the constant, so a null
            // ALM type gives DATETIME.
            fundamentalType = DATE_ALM_TYPE.equals(definition.getAttributeType().getAlmType())
                    ? ValueType.FundamentalType.DATE : ValueType.FundamentalType.DATETIME;
            break;
        case ENUMERATION:
            fundamentalType = ValueType.FundamentalType.ENUMERATION;
            Enumeration enumeration = (Enumeration) definition.getAttributeType();
            SortedMap<Integer, String> values = new TreeMap<Integer, String>();
            // The TreeMap keeps the values in ascending index order; indexes without an
            // enumeration value are dropped, and a repeated index is kept once.
            for (Integer index : definition.getDisplayList()) {
                if (enumeration.getValue(index) != null) {
                    values.put(index, enumeration.getValue(index));
                }
            }
            constraints.add(new ValueTypeImpl.EnumerationConstraint(values, enumeration.isMultiValue()));
            break;
        default:
            fundamentalType = ValueType.FundamentalType.OTHER;
            break;
        }
        // A limit that is missing, blank or of a type other than number or date comes back null,
        // and then no min-max constraint is added.
        if (definition.hasMinMax()) {
            Object minimum = limit(definition.getMinimumValue(), definition, fundamentalType);
            Object maximum = limit(definition.getMaximumValue(), definition, fundamentalType);
            if (minimum != null && maximum != null) {
                constraints.add(new ValueTypeImpl.MinMaxConstraint<Object>(minimum, maximum));
            }
        }
        return new ValueTypeImpl(fundamentalType, definition.isPrivate(), definition.isSystem(),
                definition.isSystemMaintained(), constraints.toArray(new ValueTypeImpl.Constraint<?>[constraints.size()]));
    }

    /**
     * The type of the values of a view's column; a column that shows no attribute (a DXL column, or one whose
     * attribute is unknown) shows text of no particular type.
     */
    public static ValueType makeValueType(AttributeDefinition attributeDefinition, Column column) {
        // The column is only read when a definition is given. The fallback is not private, not
        // system, is system maintained and has no constraints, going by the flag order used above.
        if (attributeDefinition == null || column.isDXL()) {
            return new ValueTypeImpl(ValueType.FundamentalType.OTHER, false, false, true);
        }
        return makeValueType(attributeDefinition);
    }

    /**
     * A minimum or maximum as an Integer, a Double or a Date; null if it is not set.
     */
    private static Object limit(AttributeValue value, AttributeDefinition definition, ValueType.FundamentalType type) {
        if (!value.isDefined()) {
            return null;
        }
        String text = value.getDisplayValue(definition).trim();
        if (text.length() == 0) {
            return null;
        }
        switch (type) {
        case INTEGER:
            // Text such as "1.5" throws a NumberFormatException here, unlike date failures, which
            // are wrapped in a DataModelException.
            return Integer.valueOf(text);
        case DECIMAL:
            return Double.valueOf(text);
        case DATE:
        case DATETIME:
            // The pattern follows the text, not the type: text without a space uses the date
            // pattern even for a DATETIME attribute.
            String pattern = ConfigurationImpl.getInstance().getStringProperty(text.indexOf(' ') < 0
                    ? ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT
                    : ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                throw new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, e, text, pattern);
            }
        default:
            return null;
        }
    }
}
