/*
 * Writes the "editableValue" object for an integer attribute: the stored value as plain text and,
 * for each min/max constraint on the value's type, integer "min" and "max" keys.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class IntegerEditEditableValueView 
	extends BaseEditableValueView 
{
	public IntegerEditEditableValueView(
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
		jsonWriter.key("editableValue");
		jsonWriter.object();
		
		// The value is passed through as text and not parsed, so an empty value reaches the client
		// as "".
		final String plainTextValue = DrmlTransformations.transformValueToPlainTextString(value.getValue());
		jsonWriter.keyValue("value", plainTextValue);
		
        final ValueTypeImpl.Constraint<?>[] constraints = value.getType().getConstraints();
        for (final ValueTypeImpl.Constraint<?> constraint : constraints)
        {
        	// Only min/max constraints add keys; when the type has none, the object holds only
        	// "value". The bounds are cast to Integer, so a constraint of 1 to 10 is written as
        	// min 1 and max 10.
        	if(constraint instanceof ValueTypeImpl.MinMaxConstraint)
        	{
        		final Integer minimum = (Integer)((ValueTypeImpl.MinMaxConstraint)constraint).getMinimumValue();
        		final Integer maximum = (Integer)((ValueTypeImpl.MinMaxConstraint)constraint).getMaximumValue();
        		
        		jsonWriter.keyValue("min", minimum.intValue());
        		jsonWriter.keyValue("max", maximum.intValue());
        	}
        	
        }
		
		jsonWriter.endObject();
	}
}
