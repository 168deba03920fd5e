package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.Resource;

public class ICUResourceBundleMessageSource extends ResourceBundleMessageSource implements FestivalMessageSource, ApplicationContextAware,  InitializingBean{

	/*
	 * Binary Resource bundles are flagged with ".res" extension.
	 * Properties based Resource bundles use ".properties".
	 */
	private static final String RESOURCE_BUNDLE_FILE_EXTENSION = ".res";
	/**
	 * String allowing formatting of the locations to a string that will match
	 * all resources under that resource location, potentially including those 
	 * under sub folders.
	 */
	private static final String CLASSPATH_RESOURCE_LOCATION_EXPRESSION="classpath:/%s/**";

	private ApplicationContext applicationContext;

	private final String[] resourceBundleLocations;
	private List<ULocale> supportedLocales;

	// Captured in afterPropertiesSet.
	private volatile ULocale jvmLocale;
	// Captured in afterPropertiesSet.
	private volatile ULocale jvmLanguage;

	/**
	 * 
	 * @param basenames
	 * The classpath resource locations. The resource bundle files found under
	 * any of them determine the supported locales.
	 * 
	 */
	public ICUResourceBundleMessageSource(String[] basenames) {
		super();
		this.resourceBundleLocations = basenames;
	}
	
	/**
	 * Must run before any lookup, because it fills supportedLocales. The JVM default is captured
	 * first, then reset to ROOT, so later getDefault calls no longer return it; getJvmLocale keeps
	 * the original.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Store off the JVM locale configuration.
		jvmLocale = ULocale.getDefault();
		// The ISO3 language gives a language-only locale used as the second fallback, e.g. for
		// fr_CA.
		jvmLanguage = ULocale.createCanonical(jvmLocale.getISO3Language());
		// reset the default locale back to root.
		ULocale.setDefault(ULocale.ROOT);

		/**
		 * Build a list of the supported ULocales.
		 * Source this from the resource bundle files.
		 */
		List<ULocale> locales = new ArrayList<ULocale>();

		ULocale[] availableLocales = ULocale.getAvailableLocales();

		for (String resourceBundleLocation : resourceBundleLocations) {
			String resourceBundleLocationExpression = makeResourceBundleLocationExpression(resourceBundleLocation);

			Resource[] resourceBundles = applicationContext.getResources(resourceBundleLocationExpression);
			for (Resource resource : resourceBundles) {
				String resourceFileName = resource.getFilename();
				// Only binary ".res" files count. A name like "de_AT.res" becomes de_AT, and its
				// parent de is also added when that has a display name.
				if (resourceFileName.endsWith(RESOURCE_BUNDLE_FILE_EXTENSION)) {
					//Strip off the .res extension
					resourceFileName = resourceFileName.replace(RESOURCE_BUNDLE_FILE_EXTENSION, "");
					ULocale ulocale = ULocale.createCanonical(resourceFileName);
					boolean supported = false;
					// A file counts as supported if it matches an available ICU locale or is the
					// parent of one, so a bare language such as "de" is accepted.
					for (ULocale availableLocale : availableLocales) {
						if (availableLocale.equals(ulocale)) {
							supported = true;
						} else if (availableLocale.getFallback().equals(ulocale)) {
							supported = true;
						}
					}
					if (supported) {
						if (false == locales.contains(ulocale)) {
							locales.add(ulocale);
						}
						ULocale fallback = ulocale.getFallback();
						// The root locale has an empty name (its display name is not empty in ICU4J 74),
						// so this keeps ROOT out of the list. The contains checks prevent duplicates when
						// several folders hold the same bundle.
						if (false == "".equals(fallback.getName()) && false == locales.contains(fallback)) {
							locales.add(fallback);
						}
					} else {
						LogSystem.info(ICUResourceBundleMessageSource.class, "Ignoring file <{0}> with name that doesn't map to an available Locale.", new Object[]{resourceFileName});
					}
				} else {
					LogSystem.info(ICUResourceBundleMessageSource.class, "Ignoring file <{0}> without a binary resource extension in resource folder: <{1}>", new Object[]{resourceFileName, resourceBundleLocation});
				}
			}
		}
		// Made unmodifiable so the list built at startup cannot be changed by callers.
		supportedLocales = Collections.unmodifiableList(locales);
	}

	private String makeResourceBundleLocationExpression(String resourceBundleLocation) {
		Formatter resourceBundleExpressionFormatter = new Formatter();
		resourceBundleExpressionFormatter.format(CLASSPATH_RESOURCE_LOCATION_EXPRESSION, resourceBundleLocation);
		return resourceBundleExpressionFormatter.out().toString();
	}

	@Override
	protected ResourceBundle doGetBundle(String basename, Locale locale) throws MissingResourceException {
		return UResourceBundle.getBundleInstance(basename, locale, getBundleClassLoader());
	}

	@Override
	public String getMessage(GlobalisationKey globalisationKey, Object[] args, Locale locale) {
		return getGlobalisedMessage(globalisationKey.name(), args, locale);
	}
	@Override
	public String getMessage(GlobalisationKey globalisationKey, Object[] args) {
		return getGlobalisedMessage(globalisationKey.name(), args, UserSession.getUserSessionContext().getLocale());
	}
	
	@Override
	public String getMessage(GlobalisationKey globalisationKey) {
		return getGlobalisedMessage(globalisationKey.name(), null, UserSession.getUserSessionContext().getLocale());
	}

	@Override
	public String getMessage(GlobalisationKey globalisationKey, Locale locale) {
		return getGlobalisedMessage(globalisationKey.name(), null, locale);
	}

	@Override
	public String getMessage(String resourceKey, Locale locale) {
		return getGlobalisedMessage(resourceKey,null,locale);
	}

	@Override
	public String getMessage(String resourceKey) {
		return getGlobalisedMessage(resourceKey,null,UserSession.getUserSessionContext().getLocale());
	}

	
	/**
	 * Tries, in order: the requested locale, its language, the JVM locale, the JVM language, then
	 * ROOT. The empty-language checks stop ROOT from matching an early step.
	 */
	private String getGlobalisedMessage(String resourceKey, Object[] arguments, Locale locale) {
		assert null != locale : "Locale cannot be null";
		/**
		 * Here we are iterating through a series of locales to find the right locale:
		 * the requested Locale, then its language, then the system Locale,
		 * then the system language.
		 */

		if (null != locale){
			// An unsupported regional locale such as fr_BE still reaches French through the
			// language step.
			if (supportedLocales.contains(ULocale.forLocale(locale)) && false == "".equals(locale.getLanguage())) {
				return getMessage(resourceKey, arguments, locale);
			}

			//Try String Locale ISO3Language for resource recognition
			ULocale localeLanguage = ULocale.createCanonical(ULocale.forLocale(locale).getISO3Language());
			if (supportedLocales.contains(localeLanguage) && false == "".equals(localeLanguage.getLanguage())) {
				return getMessage(resourceKey, arguments, localeLanguage.toLocale());
			}

			if (supportedLocales.contains(jvmLocale) && false == "".equals(jvmLocale.getLanguage())) {
				return getMessage(resourceKey, arguments, jvmLocale.toLocale());
			}

			//Try String Locale ISO3Language for resource recognition
			if (supportedLocales.contains(jvmLanguage) && false == "".equals(jvmLanguage.getLanguage())) {
				return getMessage(resourceKey, arguments, jvmLanguage.toLocale());
			}
		}

		//If Locale is not defined, or not supported, use the root locale
		return getMessage(resourceKey, arguments, ULocale.ROOT.toLocale());
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public ULocale[] getSupportedLocales() {
		// Returns a fresh array each call, so callers cannot change the list.
		return supportedLocales.toArray(new ULocale[0]);
	}

	@Override
	public ULocale getJvmLocale() {
		return jvmLocale;
	}

	@Override
	public ULocale getJvmLanguage() {
		return jvmLanguage;
	}

}
