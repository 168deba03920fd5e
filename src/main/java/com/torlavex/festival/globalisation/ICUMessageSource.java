package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;

import java.util.Locale;

/**
 * A message source backed by ICU resource bundles, which knows the locales it holds messages for.
 */
public interface ICUMessageSource {

    /**
     * args fill the message's placeholders; the overloads without args look up a message with no
     * arguments.
     */
    String getMessage(GlobalisationKey code, Object[] args, Locale locale);

    String getMessage(GlobalisationKey code, Locale locale);

    String getMessage(String code, Locale locale);

    ULocale[] getSupportedLocales();

    ULocale getJvmLocale();

    ULocale getJvmLanguage();
}
