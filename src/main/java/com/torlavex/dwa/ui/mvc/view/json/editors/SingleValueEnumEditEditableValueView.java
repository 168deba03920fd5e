/*
 * Builds the "editableValue" object for a single-valued enumeration attribute. It is an array
 * listing every option in ascending key order, each with its label and numeric key, and flags the
 * option whose key equals the stored value with selected "true". Any enumeration constraint
 * counts, whether single- or multi-valued. When the type has none, nothing is written.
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

/**
 * Serialise the details of a single valued editable enum attribute. 
 */
@Immutable
@ThreadSafe
public class SingleValueEnumEditEditableValueView 
	extends BaseEditableValueView 
{
	public SingleValueEnumEditEditableValueView(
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
		// The value will be an enum based AttributeValue object
		final ValueTypeImpl.Constraint<?>[] constraints = value.getType().getConstraints();
		// Stays null without an enumeration constraint; when there are several, the last one in
		// the array wins.
		SortedMap<Integer, String> enumValues = null;
		for (final ValueTypeImpl.Constraint<?> constraint : constraints)
		{
			// If we get an enum constraint, get the values
			if (constraint instanceof ValueTypeImpl.EnumerationConstraint)
			{
				enumValues = ((ValueTypeImpl.EnumerationConstraint)constraint).getEnumerationValues();
			}
		}
		
		final String plainTextValue;
		if (null != enumValues)
		{
			plainTextValue = DrmlTransformations.transformValueToPlainTextString(value.getValue());
			
			jsonWriter.key("editableValue");
			jsonWriter.object();
			
			jsonWriter.key("value");
			jsonWriter.array();
			
			for (final Integer enumValue : enumValues.keySet())
			{
				final String enumLabel = enumValues.get(enumValue);
				jsonWriter.object();
				jsonWriter.keyValue("name", enumLabel);
				jsonWriter.keyValue("value", enumValue.intValue());
				
				// An empty value short-circuits before parseInt; otherwise it must be an integer
				// after trimming, so " 3" selects key 3. Map keys are unique, so at most one
				// option is selected.
				if (!"".equals(plainTextValue) && (enumValue.intValue() == Integer.parseInt(plainTextValue.trim())))
				{
					// The string "true" marks the match; other options have no "selected" key.
					jsonWriter.keyValue("selected", "true");
				}
				jsonWriter.endObject();
			}
			
			jsonWriter.endArray();
			
			jsonWriter.endObject(); // end single value object
		}
	}
}
