package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;

import java.util.Locale;

/**
 * Message lookup plus the locale data used for negotiation. Overloads without a locale take it
 * from the user session.
 */
public interface FestivalMessageSource extends ICUMessageSource {

	String getMessage(GlobalisationKey code, Object[] args, Locale locale);

	/**
	 * Overload providing default of userSession locale
	 */
	String getMessage(GlobalisationKey code, Object[] args);

	/**
	 * Overload providing default of userSession locale and no arguments
	 */
	String getMessage(GlobalisationKey code);
	
	/**
	 * Overload providing for no arguments
	 */
	String getMessage(GlobalisationKey code, Locale locale);

	/**
	 * @param code The message key to be localised.
	 * @param args Optional arguments for the message: may be null 
	 * @param locale The locale to localise to.
	 */
	String getMessage(String code, Object[] args, Locale locale);
	
	/**
	 * Overload providing for no arguments
	 */
	String getMessage(String code, Locale locale);
	
	/**
	 * Overload providing for no arguments and default locale
	 */
	String getMessage(String code);

	/**
	 * @return the supported locales.
	 */
	ULocale[] getSupportedLocales();

	/**
	 * @return the JVM default locale.
	 */
	ULocale getJvmLocale();

	/**
	 * @return the language of the JVM default locale.
	 */
	ULocale getJvmLanguage();

}
