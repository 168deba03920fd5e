/*
 * Writes the "editableValue" object for a real-number attribute: the stored value as plain text
 * and, for each min/max constraint on the value's type, "min" and "max" as doubles. The layout is
 * the same as the integer editor's.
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
public class RealEditEditableValueView 
	extends BaseEditableValueView 
{
	public RealEditEditableValueView(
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
		// The value goes out as the plain-text string without parsing, so an empty value stays "".
		final String plainTextValue = DrmlTransformations.transformValueToPlainTextString(value.getValue());
		jsonWriter.keyValue("value", plainTextValue);
        final ValueTypeImpl.Constraint<?>[] constraints = value.getType().getConstraints();
        for (final ValueTypeImpl.Constraint<?> constraint : constraints)
        {
        	// Other constraint types are skipped. The bounds are cast to Double, so a constraint
        	// of 0.5 to 99.9 is written as min 0.5 and max 99.9.
        	if(constraint instanceof ValueTypeImpl.MinMaxConstraint)
        	{
        		final Double minimum = (Double)((ValueTypeImpl.MinMaxConstraint)constraint).getMinimumValue();
        		final Double maximum = (Double)((ValueTypeImpl.MinMaxConstraint)constraint).getMaximumValue();
        		jsonWriter.keyValue("min", minimum.doubleValue());
        		jsonWriter.keyValue("max", maximum.doubleValue());
        	}
        	
        }
        

		
		// This closes only "editableValue"; the outer object is closed by the base class.
		jsonWriter.endObject();
	}
}
