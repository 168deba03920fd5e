package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resolves the request locale from Accept-Language against the supported locales only. It never
 * stores a locale, so setLocale is unsupported.
 */
public class DWALocaleResolver implements LocaleResolver, org.springframework.web.servlet.LocaleResolver {

	private final FestivalMessageSource messageSource;

	public DWALocaleResolver(FestivalMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	@Override
	public Locale resolveLocale(HttpServletRequest httpServletRequest) {
		/*
		 * Our supported locales are a subset of all the ULocales.
		 * 
		 * The ICU Locale resolution of the accept-language header is done
		 * against our own supported locales, exposed via
		 * messageSource.getSupportedLocales().
		 * 
		 * Finally if nothing can be resolved, we fall back to the system's JVM
		 * Locale setting, then the JVM language, and failing that to 'en'.
		 */
		
		Locale icuLocale = resolveICULocale(httpServletRequest);
		if (null != icuLocale) {
			LogSystem.debug(DWALocaleResolver.class, "ICU resolved a locale, <{0}>, from the given request.", new Object[]{icuLocale});
			return icuLocale;
		}

		ULocale jvmLocale = messageSource.getJvmLocale();
		LogSystem.debug(DWALocaleResolver.class, "Falling back to system locale, <{0}>.", new Object[]{jvmLocale});
		// The JVM locale is used only if it is itself supported. Otherwise its language alone is
		// tried, and English is the last resort.
		if (Arrays.asList(messageSource.getSupportedLocales()).contains(jvmLocale)) {
			return jvmLocale.toLocale();
		}

		ULocale jvmLanguage = messageSource.getJvmLanguage();
		if (Arrays.asList(messageSource.getSupportedLocales()).contains(jvmLanguage)) {
			return jvmLanguage.toLocale();
		}

		return ULocale.ENGLISH.toLocale();
	}

	private Locale resolveICULocale(HttpServletRequest httpServletRequest) {
		String acceptLanguages = httpServletRequest.getHeader("accept-language");
		if(null == acceptLanguages) {
			return null;
		}
		// acceptLanguage requires this one-element out array. Whether a fallback was used is
		// ignored here.
		boolean[] fallback = new boolean[1];
		ULocale acceptLanguageLocale = ULocale.acceptLanguage(acceptLanguages, messageSource.getSupportedLocales(), fallback);
		if (null == acceptLanguageLocale) {
			return null;
		}
		return acceptLanguageLocale.toLocale();
	}

	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		throw new UnsupportedOperationException("Not supported.");
	}

}
