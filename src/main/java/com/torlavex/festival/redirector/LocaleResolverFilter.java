package com.torlavex.festival.redirector;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.globalisation.LocaleResolver;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.ThreadSafe;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A Servlet filter for resolving the appropriate locale to use for user messages.
 */
@ThreadSafe
@ImmutableByConvention
public class LocaleResolverFilter implements Filter {
	
	/**
	 * The locale resolver implementation used to resolve the appropriate locale.
	 */
	private volatile LocaleResolver localeResolver;
	
	/**
	 * The name of the bean providing the locale resolver.
	 */
	private static final String LOCALE_RESOLVER_BEAN_NAME = "localeResolver";
	
    /**
     * The name of the HttpSession attribute to store the user's locale in the session.
     */
    public static final String USER_LOCALE = "userLocale";
	
	/* 
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		
		HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
        // getSession() creates a session when none exists, so every request passing this filter
        // ends up with one.
        Object userLocale = httpServletRequest.getSession().getAttribute(USER_LOCALE); // TODO: TYPE SAFE?
        
        // The locale is resolved once per session; later requests keep the cached value even if
        // the browser's language settings change.
        if (null == userLocale) {

        	Locale locale = localeResolver.resolveLocale(httpServletRequest);
            httpServletRequest.getSession().setAttribute(USER_LOCALE, locale);
            
        }
		
		// The chain always continues, so downstream code such as RedirectorServlet can read
		// USER_LOCALE from the session.
		filterChain.doFilter(servletRequest, servletResponse);
		
	}

	/* 
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());
	
		// The bean is looked up once at init; if no web application context is registered,
		// getWebApplicationContext returns null and this throws.
		this.localeResolver = (LocaleResolver)applicationContext.getBean("localeResolver");
		
	}

	/* 
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		// no action required (at the moment)...

	}

}
