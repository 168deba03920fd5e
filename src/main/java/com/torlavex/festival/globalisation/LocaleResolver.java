package com.torlavex.festival.globalisation;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Chooses the locale to use for one HTTP request.
 */
public interface LocaleResolver
{

    /**
     * @param httpServletRequest HTTP servlet request
     * @return locale specified in HTTP request
     */
    Locale resolveLocale(HttpServletRequest httpServletRequest);

}
