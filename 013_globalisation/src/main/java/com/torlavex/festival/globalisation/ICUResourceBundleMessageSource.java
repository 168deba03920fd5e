/*
 * Loads ICU resource bundles in place of Java property bundles and picks a usable locale when the
 * requested one has no translations. Spring must call setApplicationContext before
 * afterPropertiesSet. afterPropertiesSet records the JVM's default locale and its language, resets
 * the ICU default to root, and scans classpath and external folders for ".res" files to build the
 * supported-locale list. It also builds a class loader over the external folders. doGetBundle
 * loads bundles through that loader, and getGlobalisedMessage checks candidate locales against the
 * supported list before calling the inherited getMessage.
 */
package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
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

public class ICUResourceBundleMessageSource
    extends ResourceBundleMessageSource
    implements
    ICUMessageSource,
    ApplicationContextAware,
    InitializingBean
{

    private static final String RESOURCE_BUNDLE_FILE_EXTENSION = ".res";
    private static final String CLASSPATH_RESOURCE_LOCATION_EXPRESSION = "classpath:/%s/**";

    private static final String EMPTY_STRING = "";

    private ApplicationContext applicationContext;

    private final String[] resourceBundleLocations;

    /**
     * Stays null until afterPropertiesSet runs, and both message lookup and getSupportedLocales
     * read it without a check.
     */
    private List<ULocale> supportedLocales;
    private volatile ULocale jvmLocale;
    private volatile ULocale jvmLanguage;
    private ClassLoader externalResourceClassLoader;

    public ICUResourceBundleMessageSource(String[] resourceBundleLocations)
    {
        this.resourceBundleLocations = resourceBundleLocations;
    }

    public void afterPropertiesSet() throws Exception
    {
        // Both JVM values are captured before the default is replaced, so the fallback chain can
        // still use the JVM's original locale.
        this.jvmLocale = ULocale.getDefault();
        this.jvmLanguage = ULocale.createCanonical(this.jvmLocale.getISO3Language());
        // With the ICU default set to root, a lookup for a missing locale is meant to fall through
        // to the root bundle rather than to the JVM's locale.
        ULocale.setDefault(ULocale.ROOT);

        List<ULocale> locales = new ArrayList<ULocale>();
        // A bundle file counts only if its locale, or the fallback of one of these ICU locales,
        // matches it.
        ULocale[] availableLocales = ULocale.getAvailableLocales();

        for (String resourceBundleLocation : this.resourceBundleLocations)
        {
            String resourceBundleLocationExpression = makeResourceBundleLocationExpression(CLASSPATH_RESOURCE_LOCATION_EXPRESSION,
                resourceBundleLocation);
            // Needs applicationContext, which Spring sets through setApplicationContext before
            // calling afterPropertiesSet.
            Resource[] resourceBundles = this.applicationContext.getResources(resourceBundleLocationExpression);
            extractLocales(resourceBundles, availableLocales, locales);
        }

        // The default hook returns an empty array, so nothing is scanned here and the class loader
        // below gets no extra URLs.
        URI[] externalResourceBundleLocations = getExternalResourceBundleLocations();
        URL[] externalResourceBundleLocationUrls = new URL[externalResourceBundleLocations.length];

        int count = 0;
        for (URI resourceBundleLocation : externalResourceBundleLocations)
        {
            String resourceBundleLocationExpression = makeResourceBundleLocationExpression(resourceBundleLocation);
            Resource[] resourceBundles = this.applicationContext.getResources(resourceBundleLocationExpression);
            extractLocales(resourceBundles, availableLocales, locales);

            // count keeps the URL array aligned with the URI array, one entry per external
            // location.
            externalResourceBundleLocationUrls[count] = resourceBundleLocation.toURL();
            count++;
        }

        this.supportedLocales = Collections.unmodifiableList(locales);

        // The bundle class loader is the parent, so classpath bundles stay reachable alongside the
        // external folders.
        this.externalResourceClassLoader = new URLClassLoader(externalResourceBundleLocationUrls, getBundleClassLoader());

    }

    /**
     * Adds to the shared list each ".res" file's canonical locale and its parent locale, skipping
     * duplicates. For example, a supported "de_AT.res" adds de_AT and then de.
     */
    private void extractLocales(Resource[] resourceBundles, ULocale[] availableLocales, List<ULocale> locales)
        throws IOException
    {
        for (Resource resource : resourceBundles)
        {
            String resourceFileName = resource.getFilename();
            if (resourceFileName.endsWith(RESOURCE_BUNDLE_FILE_EXTENSION))
            {
                // The name without its extension is the locale id, so "fr_CA.res" gives "fr_CA".
                resourceFileName = resourceFileName.replace(RESOURCE_BUNDLE_FILE_EXTENSION, EMPTY_STRING);
                ULocale ulocale = ULocale.createCanonical(resourceFileName);

                // supported locales canonicalised by ICU
                // ensure the ICU resource bundle locale is one of the canonical forms we have chosen to support
                boolean supported = false;
                for (ULocale availableLocale : availableLocales)
                {
                    if (availableLocale.equals(ulocale))
                    {
                        supported = true;
                    }
                    else if (availableLocale.getFallback().equals(ulocale))
                    {
                        supported = true;
                    }
                }
                if (!supported)
                {
                    continue;
                }

                if (!locales.contains(ulocale))
                {
                    locales.add(ulocale);
                }

                ULocale fallback = ulocale.getFallback();
                // A language-only locale falls back to root, whose display name is empty, so root
                // is never added through this step.
                if (!EMPTY_STRING.equals(fallback.getDisplayName()) && !locales.contains(fallback))
                {
                    locales.add(fallback);
                }
            }
        }
    }

    private String makeResourceBundleLocationExpression(String expression, String resourceBundleLocation)
    {
        Formatter resourceBundleExpressionFormatter = new Formatter();
        resourceBundleExpressionFormatter.format(expression, resourceBundleLocation);
        return resourceBundleExpressionFormatter.out().toString();
    }

    private String makeResourceBundleLocationExpression(URI resourceBundleLocation)
    {
        String resourceBundleLocationExpression = resourceBundleLocation.toString() + "/**/";
        return resourceBundleLocationExpression;
    }

    /**
     * Override to load ICU resource bundle
     */
    @Override
    protected ResourceBundle doGetBundle(String basename, Locale locale) throws MissingResourceException
    {
        // Uses the class loader built in afterPropertiesSet, which is null before that call. The
        // loader searches both external folders and the classpath.
        UResourceBundle icuResourceBundle = UResourceBundle.getBundleInstance(basename, locale, this.externalResourceClassLoader);
        return icuResourceBundle;
    }

    /*
     * this method ensures that if the requested locale is not supported, a sensible default is chosen
     */
    public String getMessage(GlobalisationKey globalisationKey, Object[] args, Locale locale)
    {
        String message = getGlobalisedMessage(globalisationKey.name(), args, locale);
        return message;
    }

    public String getMessage(GlobalisationKey globalisationKey, Locale locale)
    {
        String message = getGlobalisedMessage(globalisationKey.name(), null, locale);
        return message;
    }

    public String getMessage(String resourceKey, Locale locale)
    {
        String message = getGlobalisedMessage(resourceKey, null, locale);
        return message;
    }

    /**
     * Tries five locales in order: the requested locale, its language, the JVM locale, the JVM
     * language, and finally root. Each step is taken only if that locale is in the supported list
     * and has a non-empty language. For example, if neither the request's locale nor its language
     * is supported but the JVM locale en_GB is, the message comes from en_GB.
     */
    protected String getGlobalisedMessage(String resourceKey, Object[] arguments, Locale locale)
    {
        assert null != locale : "Locale cannot be null";
        // The assert fires only when assertions are enabled; otherwise a null locale skips
        // straight to the root lookup.
        if (null != locale)
        {
            // The empty-language check keeps root itself out of these steps, so root is reached
            // only at the end.
            if (this.supportedLocales.contains(ULocale.forLocale(locale)) && !EMPTY_STRING.equals(locale.getLanguage()))
            {
                String message = getMessage(resourceKey, arguments, locale);
                return message;
            }

            ULocale localeLanguage = ULocale.createCanonical(ULocale.forLocale(locale).getISO3Language());
            if (this.supportedLocales.contains(localeLanguage) && !EMPTY_STRING.equals(localeLanguage.getLanguage()))
            {
                String message = getMessage(resourceKey, arguments, localeLanguage.toLocale());
                return message;
            }

            if (this.supportedLocales.contains(this.jvmLocale) && !EMPTY_STRING.equals(this.jvmLocale.getLanguage()))
            {
                String message = getMessage(resourceKey, arguments, this.jvmLocale.toLocale());
                return message;
            }

            if (this.supportedLocales.contains(this.jvmLanguage) && !EMPTY_STRING.equals(this.jvmLanguage.getLanguage()))
            {
                String message = getMessage(resourceKey, arguments, this.jvmLanguage.toLocale());
                return message;
            }
        }
        // Reached when no candidate matched or the locale was null.
        String message = getMessage(resourceKey, arguments, ULocale.ROOT.toLocale());
        return message;
    }

    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public ULocale[] getSupportedLocales()
    {
        // Each call returns a new array, so callers cannot change the unmodifiable list.
        return this.supportedLocales.toArray(new ULocale[0]);
    }

    public ULocale getJvmLocale()
    {
        return this.jvmLocale;
    }

    public ULocale getJvmLanguage()
    {
        return this.jvmLanguage;
    }

    /**
     * This method should be used to expose external resource locations. They are only used to look up translation resources.
     * 
     * @return the external resource locations as URIs, e.g. file:///a/b.
     */
    public URI[] getExternalResourceBundleLocations() throws Exception
    { // default implementation returns none
        // Subclasses return folders as URIs. Each URI must convert to a URL, and its whole subtree
        // is scanned for ".res" files.
        return new URI[0];
    }
}
