/*
 * Writes the "editableValue" object for a multi-valued enumeration attribute. It builds an array
 * listing every option of the type's multi-valued enumeration constraint, in ascending key order,
 * with the option's label and numeric key. Options whose key appears in the stored comma-separated
 * value also get selected "true". When the type has no such constraint, nothing is written, and
 * the outer object holds only the lock and attribute data.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class MultiValueEnumEditEditableValueView 
	extends BaseEditableValueView 
{
	public MultiValueEnumEditEditableValueView(
			final MessageSource messageSource,
			final JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}
	
	@Override
	protected void renderEditableValue(
			final JSONWriter jsonWriter, 
			final AttributeValue value, 
			final HttpServletRequest request) throws Exception
	{
		final ValueTypeImpl.Constraint<?>[] constraints = value.getType().getConstraints();
		// Stays null when no multi-valued enumeration constraint is found; when there are several,
		// the last one in the array wins.
		SortedMap<Integer, String> enumValues = null;
		for (final ValueTypeImpl.Constraint<?> constraint : constraints)
		{
			// If we get a multi value enum constraint, get the values
			if (constraint instanceof ValueTypeImpl.EnumerationConstraint)
			{
				if (((ValueTypeImpl.EnumerationConstraint)constraint).isMultiValue())
				{
					enumValues = ((ValueTypeImpl.EnumerationConstraint)constraint).getEnumerationValues();
				}
			}
		}
		
		// We'll get the values too as well in order to split them to make
		// selecting the correct option easier
		String plainTextValue;
		String[] multiValues;
		if (null != enumValues)
		{
			// Get plain text value
			plainTextValue = DrmlTransformations.transformValueToPlainTextString(value.getValue());
			// An empty stored value leaves this array empty, so the inner loop does not run and no
			// option is marked selected.
			multiValues = new String[]{};
			if(!"".equals(plainTextValue))
			{
				// The value is split on commas only, so "2, 5" gives "2" and " 5"; each part is
				// trimmed before it is parsed.
				multiValues = plainTextValue.split(",");
			}
			
			jsonWriter.key("editableValue");
			jsonWriter.object();
			
			jsonWriter.key("value");
			jsonWriter.array();
			
			// The SortedMap gives ascending keys; with {1:"Red", 2:"Green", 5:"Blue"} and the
			// stored value "2, 5", Green and Blue are marked selected and Red is not.
			for (final Integer enumValue : enumValues.keySet())
			{
				final String enumLabel = enumValues.get(enumValue);
				jsonWriter.object();
				jsonWriter.keyValue("name", enumLabel);
				jsonWriter.keyValue("value", enumValue.intValue());
				
				for (final String multiValue : multiValues)
				{
					// Each part must be an integer after trimming; Integer.parseInt throws
					// NumberFormatException otherwise.
					final int intValue = Integer.parseInt(multiValue.trim());
					
					if (!"".equals(plainTextValue))
					{
						if(enumValue.intValue() == intValue)
						{
							// Written as the string "true"; options that are not selected have no
							// "selected" key at all.
							jsonWriter.keyValue("selected", "true");
						}
					}
				}
				
				jsonWriter.endObject();
			}
			
			jsonWriter.endArray();
			
			jsonWriter.endObject(); // end multi value object
		}		
	}
}
