package com.torlavex.festival.redirector;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.globalisation.FestivalMessageSource;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The Servlet responsible for redirecting user requests to the appropriate application.
 */
@ThreadSafe
@ImmutableByConvention
public class RedirectorServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;
	
	private static final String REDIRECTOR_SUB_PATH = "/redirector/";
	
	private static final String RESET_SELECTION_PAGE = "/template.jsp?page=resetselection.jsp";
	private static final String SELECT_APPLICATION_PAGE = "/template.jsp?page=selectapp.jsp";
	private static final String REDIRECT_PAGE = "/template.jsp?page=redirect.jsp";

	/** The name of the request attribute holding the destination URL. */
	private static final String DESTINATION_URL = "DESTINATION_URL";

	/** The name of the request attribute holding the locale dependent name of the
	 * preferred application.  */
	private static final String PREFERRED_APPLICATION_NAME = "PREFERRED_APPLICATION_NAME";

	/** The name of the request attribute holding a URL to send the user to if they
	 * wish to update their selection of preferred application.  */
	private static final String UPDATE_SELECTION_URL = "UPDATE_SELECTION_URL";
	
	/** The name of the request attribute holding an indicator of whether there were 
	 * unknown parameters passed in. */
	private static final String UNKNOWN_PARAMETERS = "UNKNOWN_PARAMETERS";
	
	/** The name of the session attribute holding the query string of the original
	 * request.  */
	private static final String ORIGINAL_QUERY_STRING = "ORIGINAL_QUERY_STRING";
	
	/** The value of the action parameter which should result in the redirector service
	 * being reset.  */
	private static final String RESET_ACTION = "reset";
	
	/** The value of the action parameter which should result in a redirection to the
	 * selected application.  */
	private static final String REDIRECT_ACTION = "redirect";

	/** The name of the cookie used to store the preferred application.  */
	private static final String PREFERRED_APPLICATION_COOKIE_NAME = "PREFERRED_APPLICATION";

	/** The maximum age, in seconds, of the preferred application cookie. */
	private static final int COOKIE_MAX_AGE_SECONDS = 60 * 60 * 24 * 365;  // 1 year
	
	/** The encoding used for servlet responses. */
	private static final String RESPONSE_ENDODING = "UTF-8";

	/** The name of the selectable application: Doors */
	public static final String DOORS = "DOORS";
	
	/** The name of the selectable application: Doors Web Access */
	public static final String DWA = "DWA";
	
	/**
	 * The name of the bean that serves user messages.
	 */
	private static final String FESTIVAL_MESSAGE_SOURCE_BEAN_NAME = "messageSource";

	/** The bean that serves user strings for the appropriate locale. */
	private FestivalMessageSource messageSource;

	/**
	 * Constructor of the object.
	 */
	public RedirectorServlet() {
		super();
	} // RedirectorServlet()
	
	/**
	 * Initializes the servlet.
	 * 
	 * @throws ServletException If the Festival message source is unavailable.
	 */
	public void init() throws ServletException {
		
		final ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		this.messageSource = (FestivalMessageSource)applicationContext.getBean(FESTIVAL_MESSAGE_SOURCE_BEAN_NAME);
        
	} // init()

	/**
	 * Called by the servlet container to indicate to a servlet that the servlet
	 * has received a GET request.
	 * 
	 * <p>Redirects the user to their preferred application, or prompts them to select
	 * an alternative application using the views:
	 * <ul>
	 * <li>/template.jsp?page=redirect.jsp</li>
	 * <li>/template.jsp?page=selectapp.jsp</li>
	 * </ul>
	 * 
	 * <p>Handles the following request parameters:
	 * <ul>
	 * <li>urn</li>
	 * <li>action</li>
	 * <li>application</li>
	 * <li>rememberSelection</li>
	 * </ul>
	 * 
	 * @param request The HttpServletRequest holding the servlet request.
	 * @param response The HttpServletResponse holding the servlet response.
	 * 
	 * @throws ServletException If a servlet specific exception occurs.
	 * @throws IOException If an IO operation fails.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		// ensure that messages are encoded correctly for writing back to the client...
		response.setCharacterEncoding(RESPONSE_ENDODING);
		
		// get user's locale for resolving locale specific messages...
		final Locale locale = (Locale)request.getSession().getAttribute(LocaleResolverFilter.USER_LOCALE);
		
		final Cookie preferredApplicationCookie = findPreferredApplicationCookie(request);
		final String urnParam = request.getParameter("urn");
		final String actionParam = request.getParameter("action");
		final String originalQueryStringParam = (String)request.getSession().getAttribute(ORIGINAL_QUERY_STRING);

		final boolean noUrn = (urnParam == null || urnParam.length() == 0);
		final boolean noAction = (actionParam == null || actionParam.length() == 0);
		// No parameters at all means the reset/selection page, even when a preference cookie
		// exists.
		final boolean noParams = !request.getParameterNames().hasMoreElements();

		if(noParams) {
		    // If there are no parameters, we reset selection by redirecting to the reset selection page
		    // which might provide a selection from DOORS/DWA.
            final String preferredApplicationName;
            if(null == preferredApplicationCookie) {
                preferredApplicationName = null;
            } else {
                // An unrecognised cookie value gives an empty name, not null.
                preferredApplicationName = getPreferredApplicationName(preferredApplicationCookie.getValue(), locale);
            }		    
            request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
            request.setAttribute("PREFERRED_APPLICATION", preferredApplicationCookie);
	        
            final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(RESET_SELECTION_PAGE);
            dispatcher.forward(request, response);
            return;
		}

		// Reset requests and URN-less requests fall through to the reset/unknown-parameter
		// handling below.
		if(!noUrn) { // a URN is present, so we redirect based on the preferred application
		    if(noAction) { // the user has just invoked redirector with a URN
		        if(null != preferredApplicationCookie && isKnownApplication(preferredApplicationCookie.getValue())) { // if has previously set a preference, redirect to the preferred application
		            final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(REDIRECT_PAGE);

    		        // The original request query string, including urn, is passed on unchanged to
    		        // the chosen application.
    		        final String destinationUrl = makeUrlForPreferredApplication(preferredApplicationCookie.getValue(), request.getQueryString(), 
    		                response);         
		            // A null URL means sendError has already committed a 500 response, so no
		            // forward may follow.
		            if(null != destinationUrl) {
    		            final String preferredApplicationName = getPreferredApplicationName(preferredApplicationCookie.getValue(), locale);
    		            request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
    		            request.setAttribute(DESTINATION_URL, destinationUrl);
    		            request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH);
        		        dispatcher.forward(request, response);
    		        }
		        } 
		        else { // if has not previously set a preference, then let the user select one
	                // The query string is kept in the session so the later redirect action, whose
	                // own query holds only the selection parameters, can forward the original one.
	                request.getSession().setAttribute(ORIGINAL_QUERY_STRING, request.getQueryString());
		            final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(SELECT_APPLICATION_PAGE);
		            dispatcher.forward(request, response);
		        }
		        return;
		    } // end of if URN present but no action
		    else if(REDIRECT_ACTION.equals(actionParam)) { // the user has selected an application, now redirect to that application
		        // Boolean.valueOf treats anything but a case-insensitive "true", including a
		        // missing parameter, as false.
		        final boolean rememberSelectionParam = Boolean.valueOf(request.getParameter("rememberSelection")).booleanValue();
		        final String applicationParam = request.getParameter("application");
		        // if remembering the preference, then update the cookie...
		        if(rememberSelectionParam) {
		            // The cookie stores the raw application parameter; an unknown value is later
		            // treated as no preference.
		            final Cookie cookie = new Cookie(PREFERRED_APPLICATION_COOKIE_NAME, applicationParam);
		            cookie.setMaxAge(COOKIE_MAX_AGE_SECONDS);
		            response.addCookie(cookie);
		        }

		        // redirect to the preferred application... If the session expired or the select page
		        // was skipped, the current query string is used instead of the saved one.
		        final String queryString = (null != originalQueryStringParam) ? originalQueryStringParam : request.getQueryString();
		        final String destinationUrl = makeUrlForPreferredApplication(applicationParam, queryString, response);
	            if(null != destinationUrl) {
		            final String preferredApplicationName = getPreferredApplicationName(applicationParam, locale);
		            request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
		            request.setAttribute(DESTINATION_URL, destinationUrl);
		            request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH);
			        final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(REDIRECT_PAGE);
			        dispatcher.forward(request, response);
		        }
	            return;
		    } // end of if action is (re)direct
		} // end of if URN present

		if (RESET_ACTION.equals(actionParam)) { // the user has chosen to reset their preferences 
		    if(null != preferredApplicationCookie) { 
		        // A max age of zero tells the browser to delete the cookie; the cookie keeps the
		        // name and value the browser sent.
		        preferredApplicationCookie.setMaxAge(0); // kill cookie
		        response.addCookie(preferredApplicationCookie);
		    }
		    
	        final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(RESET_SELECTION_PAGE);
	        dispatcher.forward(request, response);

		} // end of if action is reset
	    else  { // no known combination of parameters
            // Parameters are always present here because the no-parameter case returned earlier,
            // so any combination that reaches this branch is flagged as unknown.
            if(request.getParameterNames() != null && request.getParameterNames().hasMoreElements()) {
                request.setAttribute(UNKNOWN_PARAMETERS, true);
            }

            final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(RESET_SELECTION_PAGE);
            dispatcher.forward(request, response);
		}
    } // end of doGet()


	/**
	 * Called by the servlet container to indicate to a servlet that the servlet
	 * has received a POST request.
	 * 
	 * <p>Redirects the user to their preferred application, or prompts them to select
	 * an alternative application using the views:
	 * <ul>
	 * <li>/template.jsp?page=redirect.jsp</li>
	 * <li>/template.jsp?page=selectapp.jsp</li>
	 * </ul>
	 * 
	 * <p>NOTE: This method simply delegates to the doGet method, passing on the
	 * request params anyway.</p>
	 * 
	 * @param request The HttpServletRequest holding the servlet request.
	 * @param response The HttpServletResponse holding the servlet response.
	 * 
	 * @throws ServletException If a servlet specific exception occurs.
	 * @throws IOException If an IO operation fails.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		doGet(request, response);

	} // doPost()

	/**
	 * Gets the locale dependent name of the preferred application.
	 * 
	 * @param preferredApplicationParam The current preferred application parameter.
	 * @param locale The current user locale.
	 * 
	 * @return A String containing the locale dependent basic name of the preferred application.
	 */
	private String getPreferredApplicationName(final String preferredApplicationParam, final Locale locale) {

		// Null is returned as empty, so views never get a null name.
		String applicationName = null;
		
		if (DOORS.equals(preferredApplicationParam)) {
		    applicationName = this.messageSource.getMessage(RedirectorGlobalisationKey.APPLICATION_NAME_DOORS, locale);
		} else if (DWA.equals(preferredApplicationParam)) {
		    applicationName = this.messageSource.getMessage(RedirectorGlobalisationKey.APPLICATION_NAME_DWA, locale);
		}
		
		if(null == applicationName) {
			applicationName = "";
		}
		
		return applicationName;

	} // getPreferredApplicationName()


	/**
	 * Constructs the appropriate redirection URL for the specified preferred application.
	 * 
	 * @param preferredApplication The name of the application.
	 * @param requestQueryString The query string to pass on to the application.
	 * @param httpServletResponse The servlet response.
	 * @return The URL to redirect the request to, or null if no URL could be generated.
	 * 
	 * @throws IOException If the error response cannot be sent.
	 */
	private String makeUrlForPreferredApplication(final String preferredApplication, final String requestQueryString, final HttpServletResponse httpServletResponse) throws IOException {

		try {
			if (DWA.equals(preferredApplication)) {
				String dwaUrl = RedirectorHelper.makeDwaUrl(requestQueryString);
				return dwaUrl;
			} else if(DOORS.equals(preferredApplication)) {
				String doorsUrl = RedirectorHelper.makeDoorsUrl(requestQueryString);
				return doorsUrl;
			}
			else {
				// An unknown application name is answered with a bad request response.
				httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
		} catch (ConfigurationException e) {
			// The exception text, including the configuration file path, goes to the client in the
			// error body.
			httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			return null;
		}

	}

	private static boolean isKnownApplication(final String application) {
		return DOORS.equals(application) || DWA.equals(application);
	}

	/**
	 * Attempts to find the "preferred application" cookie.  If a cookie is found with
	 * a matching name, then it is also stored in the servletRequest attribute:
	 * PREFERRED_APPLICATION
	 * 
	 * @param httpServletRequest The HttpServletRequest holding the HTTP servlet request.
	 * 
	 * @return If a matching cookie can be found, then the cookie with a matching name,
	 * or null if no cookie can be found.
	 */
	protected Cookie findPreferredApplicationCookie(final HttpServletRequest httpServletRequest) {

		final Cookie[] cookies = httpServletRequest.getCookies();
		if (null != cookies) {
			for (Cookie cookie : cookies) {
				if (PREFERRED_APPLICATION_COOKIE_NAME.equals(cookie.getName())) {
					// The cookie is stored under the attribute name PREFERRED_APPLICATION, the
					// same key doGet sets again for the reset page.
					httpServletRequest.setAttribute(PREFERRED_APPLICATION_COOKIE_NAME, cookie);
					return cookie;
				}
			}
		}

		return null;

	} // findPreferredApplicationCookie()


} // class RedirectorServlet
