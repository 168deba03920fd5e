package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.ibm.icu.util.Calendar;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Writes a date/time value split into day, month, year and time fields, plus min/max date
 * constraints.
 */
@Immutable
@ThreadSafe
public class DateTimeEditEditableValueView 
	extends BaseEditableValueView 
{
	// Marker written for date/time fields that have no value
	final private static String NO_VALUE = "-1";
	
	public DateTimeEditEditableValueView(
			final MessageSource messageSource,
			JSONWriter.Mode viewMode){
		super(messageSource, viewMode);
	}
	
	@Override
	protected void renderEditableValue(
			final JSONWriter jsonWriter, 
			final AttributeValue value, 
			final HttpServletRequest request) throws Exception
	{
		
		// Uses the locale of the current user session, so a session context must exist.
		final Locale locale = UserSession.getUserSessionContext().getLocale();
		jsonWriter.key("editableValue");
		jsonWriter.object();
		
		// This "value" object is closed inside addConstraints, not in this method; both must
		// change together.
		jsonWriter.key("value");
		jsonWriter.object();
		
		/*
		 * Get the date as text from the value object
		 * and parse it using DWAUtils
		 */
		final String plainTextValue = DrmlTransformations.transformValueToPlainTextString(value.getValue());
		if (!"".equals(plainTextValue))
		{
			final Calendar localDate = DWAUtils.getLocalDateCalculator(plainTextValue, locale);
			jsonWriter.keyValue("day", localDate.get(Calendar.DAY_OF_MONTH));
			// Calendar months count from 0, so this is 0-11, as are the min/max months written
			// below and the month the editors write back.
			jsonWriter.keyValue("month", localDate.get(Calendar.MONTH));
			jsonWriter.keyValue("year", localDate.get(Calendar.YEAR));
			// Length 10 is treated as date only, so the time fields are written as the no-value
			// marker.
			if (10 == plainTextValue.length())
			{
				// No time component, so set these elements to -1
				jsonWriter.keyValue("hours", NO_VALUE);
				jsonWriter.keyValue("minutes", NO_VALUE);
				jsonWriter.keyValue("seconds", NO_VALUE);
			}
			else
			{
				jsonWriter.keyValue("hours", localDate.get(Calendar.HOUR_OF_DAY));
				jsonWriter.keyValue("minutes", localDate.get(Calendar.MINUTE));
				jsonWriter.keyValue("seconds", localDate.get(Calendar.SECOND));
			}
		}
		else
		{
			// No value: write -1 for every field so that it can be
			// identified as empty
			jsonWriter.keyValue("day", NO_VALUE);
			jsonWriter.keyValue("month", NO_VALUE);
			jsonWriter.keyValue("year", NO_VALUE);
			jsonWriter.keyValue("hours", NO_VALUE);
			jsonWriter.keyValue("minutes", NO_VALUE);
			jsonWriter.keyValue("seconds", NO_VALUE);
		}
		
		// Must run before the final endObject; it closes "value" first, then writes "min"/"max"
		// inside "editableValue".
		addConstraints(jsonWriter, value, locale);
		
		jsonWriter.endObject(); // end editableValue object
    } 
	
	// Closes the "value" object, then writes any min/max date boundaries
	protected void addConstraints(final JSONWriter jsonWriter, final AttributeValue value, final Locale locale)	
	{
		// Closes the "value" object opened by the caller.
		jsonWriter.endObject();
        final ValueTypeImpl.Constraint<?>[] constraints = value.getType().getConstraints();
        for (final ValueTypeImpl.Constraint<?> constraint : constraints)
        {
    
        	// Date Min. and Max. Time Boundaries
        	if(constraint instanceof ValueTypeImpl.MinMaxConstraint)
        	{   		
        		final Date minimum = (Date)((ValueTypeImpl.MinMaxConstraint)constraint).getMinimumValue();
        		final Date maximum = (Date)((ValueTypeImpl.MinMaxConstraint)constraint).getMaximumValue();
 
        		// MIN
        		jsonWriter.key("min");
        		jsonWriter.object();

        		final Calendar minLocalDate = DWAUtils.getLocalDateCalculator(minimum, locale);

        		jsonWriter.keyValue("day", minLocalDate.get(Calendar.DAY_OF_MONTH));
        		jsonWriter.keyValue("month", minLocalDate.get(Calendar.MONTH));
        		jsonWriter.keyValue("year", minLocalDate.get(Calendar.YEAR));
        		jsonWriter.endObject();
        		// MAX
        		jsonWriter.key("max");
        		jsonWriter.object();
        		final Calendar maxLocalDate = DWAUtils.getLocalDateCalculator(maximum, locale);

        		jsonWriter.keyValue("day", maxLocalDate.get(Calendar.DAY_OF_MONTH));
        		jsonWriter.keyValue("month", maxLocalDate.get(Calendar.MONTH));
        		jsonWriter.keyValue("year", maxLocalDate.get(Calendar.YEAR));
        		jsonWriter.endObject();

        	}
        } 
    }
}
