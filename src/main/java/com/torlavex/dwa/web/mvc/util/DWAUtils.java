package com.torlavex.dwa.web.mvc.util;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class DWAUtils {

	/**
	 * Utility to create decorated Guid.
	 * 
	 * @param objectGuid
	 * @param baselineIndex
	 * @param timestamp
	 * @return String representation of the decorated Guid
	 */
	public static String decorateGuid(Guid objectGuid, BaselineIndexType baselineIndex, long timestamp) {

		StringBuffer guidStringBuffer = new StringBuffer(objectGuid.getObjectId());
		guidStringBuffer.append(":{");
		guidStringBuffer.append(baselineIndex);
		guidStringBuffer.append(",");
		guidStringBuffer.append(timestamp);
		guidStringBuffer.append("}");

		return guidStringBuffer.toString();

	}

	/**
	 * Utility to create guid objects if not null
	 * 
	 * @param guidStr
	 * @return Guid
	 */
	public static Guid makeGuid(String guidStr){
		Guid guid = null;
		// Null or empty input gives a null Guid instead of calling the factory.
		if(guidStr!=null && guidStr.length() > 0){
			guid = GuidFactory.makeGuid(guidStr);
		}
		return guid;
	}
	
	/**
	 * Converts a date string used by the server into a string for display.
	 * 
	 * @param dateStr
	 *            A date string: either "yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ss"
	 * @param locale
	 * @return formatted date string, or the input string if it doesn't match expectations.
	 */
	public static String formatDateForDisplay(String dateStr, Locale locale) {
		try {
			// Length 10 is taken to mean a date only, e.g. "2000-01-31"; any other length is
			// parsed as date and time.
			if (dateStr.length() == 10) {
				DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
				Date dateTime = dateParser.parse(dateStr);
				// Date only values use the locale's long date style, while date and time values
				// use a fixed numeric pattern.
				DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, locale);
				return dateFormatter.format(dateTime);
			}
			DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date dateTime = dateParser.parse(dateStr);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
			return simpleDateFormat.format(dateTime);

		} catch (ParseException pe) {
			LogSystem.warn(DWAUtils.class, "Invalid date format", new Object[] { dateStr });
			return dateStr;
		}

	}

	/**
	 * Formats a date as "yyyy/MM/dd HH:mm:ss" for display.
	 * 
	 * @param date
	 *            the date to format
	 * @param locale
	 * @return formatted date string
	 */
	public static String formatDateForDisplay(Date date, Locale locale) {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
			return simpleDateFormat.format(date);

	}

	/**
	 * Display a decimal number.<br>
	 * The Locale parameter is not used; the number is formatted in the current User Session locale.
	 * 
	 * @param decimal
	 *            number to convert to a string
	 * @param locale
	 *            currently just ignored.
	 * @return string according to the current user session
	 */
	public static String formatDecimalForDisplay(double decimal, Locale locale) {
		// The locale argument is ignored; the user session locale decides grouping and decimal
		// separators.
		com.ibm.icu.text.NumberFormat decimalFormat = DecimalFormat.getInstance(ULocale.forLocale(UserSession
				.getUserSessionContext().getLocale()));
		return decimalFormat.format(decimal);
	}

	/**
	 * Display an integer number.<br>
	 * The Locale parameter is not used; the number is formatted in the current User Session locale.
	 * 
	 * @param integer
	 *            number to convert to a string
	 * @param locale
	 *            currently just ignored.
	 * @return string according to the current user session
	 */
	public static String formatIntegerForDisplay(int integer, Locale locale) {
		com.ibm.icu.text.NumberFormat decimalFormat = DecimalFormat.getInstance(ULocale.forLocale(UserSession
				.getUserSessionContext().getLocale()));
		return decimalFormat.format(integer);
	}

	/**
	 * Takes a date string in the form yyyy-mm-dd or yyyy-mm-ddTHH:MM:SS and returns a ICU Calendar
	 * which corresponds to the same instant of time but in the given locale.
	 * @param dateStr
	 * @param locale
	 * @return the calendar, or null if the date string cannot be parsed
	 */
	public static Calendar getLocalDateCalculator(String dateStr, Locale locale) {
		try {
			
			// Same length rule as formatDateForDisplay: exactly ten characters means a date
			// without time.
			String dateFormat = dateStr.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss";
			
			DateFormat dateParser = new SimpleDateFormat(dateFormat);
			Date dateTime = dateParser.parse(dateStr);
			
			return getLocalDateCalculator(dateTime, locale);
		} catch (ParseException pe) {
			LogSystem.warn(DWAUtils.class, "Invalid date format", new Object[] { dateStr });
		}
		// Reached only when parsing failed.
		return null;
	}

	public static Calendar getLocalDateCalculator(Date date, Locale locale){
		Calendar calendar = Calendar.getInstance(ULocale.forLocale(locale));
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Creates a UTC date corresponding the the given one.
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param min
	 * @param sec
	 * @param locale
	 * @return the date
	 */
	public static Date getUTCDate(int year, int month, int day, int hour, int min, int sec, Locale locale) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), ULocale.forLocale(locale));
		calendar.set(Calendar.YEAR, year);
		// Calendar months are zero based, so January is 0.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		
		// A Date holds an instant regardless of zone, so this conversion returns the same instant
		// the GMT calendar above set; fields not set, such as milliseconds, keep their current values.
		Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		utcCalendar.setTime(calendar.getTime());
		
		return utcCalendar.getTime();
	}

	/**
	 * Strips the prefix only once and only at the start; an empty prefix leaves the value
	 * unchanged.
	 */
	public static String removePrefix(String value, String prefix) {
		if (value.startsWith(prefix)) {
			value = value.substring(prefix.length());
		}
		return value;
	}
}
