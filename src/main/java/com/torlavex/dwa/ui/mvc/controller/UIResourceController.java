/*
 * Serves localised message tables for request URIs that contain a /nls/ segment, and forwards
 * other URIs to an internal path. The constructor stores the bundle locations. afterPropertiesSet
 * must run before any request, because it loads one ICU root bundle per location into the list
 * that handleRequest scans. For an /nls/ URI, the bundles supply the resource keys that match the
 * requested file name, while the text comes from the injected MessageSource in the requested
 * locale. The resulting map goes to the resource-bundle view. Non-matching URIs, and matches with
 * an unusable number of parts, are rejected if they hold a dot segment and otherwise forwarded
 * after rewriting.
 */
package com.torlavex.dwa.ui.mvc.controller;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;
import com.ibm.icu.util.UResourceBundleIterator;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.widget.WebConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.DelegatingMessageSource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * <p>
 * Controller for handling localised resources requested through
 * <code>/nls/</code> URLs.
 * </p>
 *
 */
public class UIResourceController
        implements Controller, InitializingBean {

    /**
     * Group 1 reluctantly takes everything before the first "/nls/", and group 2 takes the
     * non-empty rest. For example, "/dwa/js/nls/fr/Labels.js" gives group 2 "fr/Labels.js".
     */
    private static final Pattern NLS_URL = Pattern.compile( "^(.+?)/nls/(.+?)$" );
    private final MessageSource messageSource;
    private final String[] resourceBundleLocations;
    /**
     * This list stays empty until afterPropertiesSet fills it, and with no bundles an /nls/
     * request produces an empty map.
     */
    private final List<UResourceBundle> resourceBundles;

    /**
     * Create an instance of this controller.
     * <p>
     * The <tt>messageSource</tt> is used to look up the messages for the
     * resources found in the resource bundles at
     * <code>resourceBundleLocations</code>.
     * </p>
     *
     * @param messageSource          source of the resources
     * @param resourceBundleLocations the locations of the resource bundles to use
     */
    public UIResourceController( MessageSource messageSource,
                                 String[] resourceBundleLocations ) {
        this.messageSource = messageSource;
        this.resourceBundleLocations = resourceBundleLocations;
        this.resourceBundles = new ArrayList<>();
    }

    @Override
    public void afterPropertiesSet() {
        for ( String resourceBundleLocation : resourceBundleLocations ) {
            // Only the ROOT locale of each bundle is loaded, and only its keys are used;
            // locale-specific text comes from messageSource.
            UResourceBundle icuResourceBundle = UResourceBundle.getBundleInstance( resourceBundleLocation, ULocale.ROOT, this.getClass().getClassLoader() );
            resourceBundles.add( icuResourceBundle );
        }
    }
    
    @Override
    @RequestMapping( method = RequestMethod.GET )
    public ModelAndView handleRequest( HttpServletRequest servletRequest,
                                       HttpServletResponse servletResponse ) {

        String requestURI = servletRequest.getRequestURI();

        Matcher matcher = NLS_URL.matcher( requestURI );
        if ( matcher.matches() ) {

            // Two parts mean a locale followed by a file name, and one part means a file name in
            // the root locale. Any other count leaves ulocale null, so the URI falls through to
            // the forward path below.
            String[] bits = matcher.group( 2 ).split( "/" );
            ULocale ulocale = null;
            String fileName = "";

            if ( bits.length == 2 ) {
                String localeID = bits[ 0 ];
                ulocale = ULocale.createCanonical( localeID );
                // The casts require the injected MessageSource to be a DelegatingMessageSource
                // whose parent is a FestivalMessageSource; other wiring throws ClassCastException
                // here.
                FestivalMessageSource festivalMessageSource = ( FestivalMessageSource ) ( ( DelegatingMessageSource ) messageSource ).getParentMessageSource();
                // The supported-locale check uses the canonical form of the ID. An unsupported
                // locale returns the 404 view instead of bundle data.
                if ( !Arrays.asList( festivalMessageSource.getSupportedLocales() ).contains( ulocale ) ) {
                    LogSystem.error( UIResourceController.class, "DWA UI has requested an unsupported locale <{0}> - this should not be possible.", new Object[] { ulocale } );
                    return new ModelAndView( WebConstants.HTTP404ViewDefinition.VIEW_NAME );
                }
                fileName = bits[ 1 ];
            } else if ( bits.length == 1 ) {
                ulocale = ULocale.ROOT;
                fileName = bits[ 0 ];
            }

            if ( null != ulocale ) {

                Map<String, String> resourceBundleData = new HashMap<>();

                // All bundles write into one map, so a later bundle overwrites an equal key from
                // an earlier one.
                for ( UResourceBundle icuResourceBundle : resourceBundles ) {

                    UResourceBundleIterator iterator = icuResourceBundle.getIterator();
                    while ( iterator.hasNext() ) {

                        UResourceBundle resourceBundleItem = iterator.next();

                        String resourceName = resourceBundleItem.getKey();
                        // This is a prefix test, so for "Labels.js" both "Labels.js.title" and
                        // "Labels.jsExtra" pass.
                        if ( !resourceName.startsWith( fileName ) ) {
                            continue;
                        }

                        switch ( resourceBundleItem.getType() ) {
                            case UResourceBundle.STRING:
                                // Every occurrence of the file name plus a dot is removed, so
                                // "Labels.js.title" becomes "title". A key without that dot keeps
                                // its full name.
                                String key = resourceName.replace( fileName + ".", "" );
                                // The full resource name is the message code. Spring's getMessage
                                // without a default throws NoSuchMessageException for an unknown
                                // code, and this loop has no catch for it.
                                String message = messageSource.getMessage( resourceName, null, ulocale.toLocale() );

                                resourceBundleData.put( key, message );
                                break;

                            default:
                                // Only string resources are handled
                                continue;
                        }

                    }

                    // This check sits inside the bundle loop, so it runs once per bundle. After
                    // the first pass, the null check skips names that already have a value, so
                    // later passes only retry names that had no message.
                    if ( "Exceptions.js".equals( fileName ) ) {
                        for ( WebConstants.DwaErrorMessage dwaErrorMessage : WebConstants.DwaErrorMessage.values() ) {
                            try {
                                // A value already taken from the bundles wins over the lookup by
                                // enum name. A name with no message is logged and left out of the
                                // map.
                                if ( null == resourceBundleData.get( dwaErrorMessage.name() ) ) {
                                    String message = messageSource.getMessage( dwaErrorMessage.name(), null, ulocale.toLocale() );
                                    resourceBundleData.put( dwaErrorMessage.name(), message );
                                }
                            } catch ( NoSuchMessageException e ) {
                                LogSystem.warn( UIResourceController.class, "No message found for DWAErrorMessage <{0}>", new Object[] { dwaErrorMessage.name() } );
                            }
                        }
                    }
                }

                ModelAndView modelAndView = new ModelAndView( WebConstants.ResourceBundleViewDefinition.VIEW_NAME );
                modelAndView.addObject( "RESOURCE_BUNDLE_DATA", resourceBundleData );
                return modelAndView;
            }

        }

        // This point is reached by non-/nls/ URIs and by /nls/ URIs with an unusable part count. A
        // "." or ".." segment, or a URI that cannot be decoded, gets the 404 view before any
        // forward is built.
        if ( hasRelativeSegment( requestURI ) ) {
            return new ModelAndView( WebConstants.HTTP404ViewDefinition.VIEW_NAME );
        }

        // Replace "dwa" with "WEB-INF" in the ultimate URL.
        String rewrittenRequestURI = requestURI.replace( "dwa", "WEB-INF" );

        // replace swaps every occurrence of "dwa", not just the context segment, so
        // "/dwa/img/dwa.png" becomes "/WEB-INF/img/WEB-INF.png". Spring handles the "forward:"
        // prefix as a servlet forward.
        return new ModelAndView( "forward:" + rewrittenRequestURI );
    }

    /**
     * The URI is decoded once so that encoded forms such as "%2e%2e" are seen as "..". It is then
     * split on forward slash, backslash and semicolon, and each piece is checked as a segment.
     */
    private static boolean hasRelativeSegment( String uri ) {
        String decoded;
        try {
            decoded = URLDecoder.decode( uri, "UTF-8" );
        } catch ( IllegalArgumentException | UnsupportedEncodingException e ) {
            // A malformed escape, such as a lone "%", makes decode throw, and that URI is rejected
            // just like a dot segment.
            return true;
        }
        for ( String segment : decoded.split( "[/\\\\;]" ) ) {
            if ( ".".equals( segment ) || "..".equals( segment ) ) {
                return true;
            }
        }
        return false;
    }
}
