package com.torlavex.dwa.ui.mvc.view.editors;

import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Static utility for mapping a {@link ValueType} to an editor type.
 */
@ThreadSafe
@Immutable
public abstract class EditorTypes
{
	/**
	 * Keys are fundamental types and values must match the int constants below; ENUMERATION is
	 * left out because its editor depends on the value type's constraints, not the fundamental
	 * type alone.
	 */
	private static Map<ValueType.FundamentalType, Integer> EDITOR_TYPE_MAP = new HashMap<ValueType.FundamentalType, Integer>();
	
	static
	{
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.INTEGER, new Integer(EditorTypes.INTEGER));
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.TEXT, new Integer(EditorTypes.TEXT));
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.DATE, new Integer(EditorTypes.DATE));
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.DATETIME, new Integer(EditorTypes.DATETIME));
		// Decimal maps to REAL (7), not to the next free number, so map values must be kept in
		// step with the constants.
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.DECIMAL, new Integer(EditorTypes.REAL));
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.USERNAME, new Integer(EditorTypes.USERNAME));
		EDITOR_TYPE_MAP.put(ValueType.FundamentalType.STRING, new Integer(EditorTypes.STRING));
	}
	
	public static final int INTEGER = 0;
	public static final int TEXT = 1;
	public static final int DATE = 2;
	public static final int DATETIME = 3;
	public static final int SINGLE_VALUE_ENUMERATION = 4;
	public static final int MULTI_VALUE_ENUMERATION = 5;
	public static final int STRING = 6;
	public static final int REAL = 7;	// decimal
	public static final int USERNAME = 8;
	
	public static final int UNKNOWN = -1;

	/**
	 * Helper method to convert a {@link ValueType} into an editor type.
	 * @param type the value type to map; must not be {@code null}
	 * @return one of the constants that describes the editor to use for the given {@link ValueType}.
	 * Returns {@link #UNKNOWN} if the fundamental type is unrecognized.
	 */
	@SuppressWarnings("unchecked")
	public static final int mapValueTypeToEditorType(ValueType type)
	{
		ValueType.FundamentalType fType = type.getFundamentalType();
		
		// Enumeration Fundamental Types depend on the constraint of the ValueType
		if ( fType == ValueType.FundamentalType.ENUMERATION )
		{
			ValueTypeImpl.Constraint<?>[] constraints = type.getConstraints();
			for ( ValueTypeImpl.Constraint<?> constraint: constraints )
			{
				if ( constraint instanceof ValueTypeImpl.EnumerationConstraint )
				{
					// The first enumeration constraint found decides; any later ones are ignored.
					return ((ValueTypeImpl.EnumerationConstraint) constraint).isMultiValue() ? MULTI_VALUE_ENUMERATION : SINGLE_VALUE_ENUMERATION;
				}
			}
			// An enumeration without an enumeration constraint cannot be mapped to either
			// enumeration editor, so this fails instead of returning UNKNOWN.
			throw new IllegalStateException("ENUMERATION type has no Constraint information.");
		}
		// A fundamental type absent from the map, including null, yields UNKNOWN rather than an
		// exception.
		Integer editorType = EDITOR_TYPE_MAP.get(fType);
		if ( editorType != null )
		{
			return editorType.intValue();
		}
		else
		{
			return UNKNOWN;
		}
	}
	
}
