/*
 * Resolves a request's locale for Spring MVC by matching the Accept-Language header against the
 * message source's supported locales. If that fails, it falls back to the JVM locale, then the JVM
 * language, and finally English. Setting a locale is rejected.
 */
package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ICULocaleResolver implements com.torlavex.festival.globalisation.LocaleResolver,
    org.springframework.web.servlet.LocaleResolver
{

    private final ICUMessageSource messageSource;
    public static final String ACCEPT_LANGUAGE_HTTP_HEADER = "accept-language";

    public ICULocaleResolver(ICUMessageSource messageSource)
    {
        this.messageSource = messageSource;
    }

    public Locale resolveLocale(HttpServletRequest httpServletRequest)
    {
        Locale icuLocale = resolveICULocale(httpServletRequest);
        if (null != icuLocale)
        {
            return icuLocale;
        }

        ULocale jvmLocale = this.messageSource.getJvmLocale();
        // Example: with no header, a JVM locale of de_DE, and supported locales containing de but
        // not de_DE, this check fails and the next one returns de.
        if (Arrays.asList(this.messageSource.getSupportedLocales()).contains(jvmLocale))
        {
            return jvmLocale.toLocale();
        }

        ULocale jvmLanguage = this.messageSource.getJvmLanguage();
        if (Arrays.asList(this.messageSource.getSupportedLocales()).contains(jvmLanguage))
        {
            return jvmLanguage.toLocale();
        }

        return ULocale.ENGLISH.toLocale();
    }

    private Locale resolveICULocale(HttpServletRequest httpServletRequest)
    {
        String acceptLanguages = httpServletRequest.getHeader(ACCEPT_LANGUAGE_HTTP_HEADER);
        if (null == acceptLanguages)
        {
            return null;
        }

        // ICU writes into this one-element array whether the match came from a fallback, and the
        // result is not read.
        boolean[] fallback = new boolean[1];
        // ICU weighs the header's quality values and returns null when no listed language matches
        // a supported locale.
        ULocale acceptLanguageLocale = ULocale.acceptLanguage(acceptLanguages, this.messageSource.getSupportedLocales(), fallback);

        if (null == acceptLanguageLocale)
        {
            return null;
        }

        return acceptLanguageLocale.toLocale();
    }

    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale)
    {
        // Always throws, so the locale cannot be changed per request.
        throw new UnsupportedOperationException("Not supported.");
    }

}
