package com.torlavex.festival.redirector;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.globalisation.ICUMessageSource;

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
 * This servlet is responsible for allowing the user to choose his default application and for redirecting him to
 * it.
 */
@ThreadSafe
@ImmutableByConvention
public class RedirectorServlet extends HttpServlet implements Servlet {

    /**
     * The identifier for serialization.
     */
    // Since there are no distributed or persistent servlets, the following is probably meaningless.
    // However,since the servlet class extends HttpServlet, it has to have a serialisable ID
    private static final long serialVersionUID = 1L;

    /**
     * The sub path of the redirector servlet, used to build the update selection URL.
     */
    private static final String REDIRECTOR_SUB_PATH = "/redirector/";
    
    /**
     * The path for the page shown when the user has reset his selection or the servlet has been called without
     * parameters.
     */
    private static final String RESET_SELECTION_PAGE = "/template.jsp?page=resetselection.jsp";

    /**
     * The path for the page shown when the user wishes to select his default application.
     */
    private static final String SELECT_APPLICATION_PAGE = "/template.jsp?page=selectapp.jsp";
    
    /**
     * The path for the page shown when the user is redirected to his default application.
     */
    private static final String REDIRECT_PAGE = "/template.jsp?page=redirect.jsp";

    /**
     * The name of the request attribute containing the URL to redirect to.
     */
    private static final String DESTINATION_URL = "DESTINATION_URL";

    /**
     * The name of the request attribute containing the default application's name.
     */
    private static final String PREFERRED_APPLICATION_NAME = "PREFERRED_APPLICATION_NAME";

    /**
     * The name of the request attribute containing the URL of the reset selection page.
     */
    private static final String UPDATE_SELECTION_URL = "UPDATE_SELECTION_URL";

    /**
     * This attribute is non-null iff the redirect page should display an error regarding unsupported parameters.
     */
    private static final String UNKNOWN_PARAMETERS = "UNKNOWN_PARAMETERS";

    /**
     * The HTTP Session Attribute that allows to pass the original query string the user requested.
     */
    private static final String ORIGINAL_QUERY_STRING = "ORIGINAL_QUERY_STRING";


    /**
     * The action triggered by the reset selection page.
     */
    private static final String RESET_ACTION = "reset";

    /**
     * The action trigerred by the redirect page.
     */
    private static final String REDIRECT_ACTION = "redirect";

    /**
     * The name of the cookie that stores the default application, if any.
     */
    private static final String PREFERRED_APPLICATION_COOKIE_NAME = "PREFERRED_APPLICATION";

    /**
     * The number of seconds in the year. Used as a fixed duration for the cookie stored by the user, if he
     * requests that his preferred application be remembered.
     */
    private static final int COOKIE_MAX_AGE_SECONDS = 60*60*24*365;

    /**
     * The response encoding.
     */
    private static final String RESPONSE_ENDODING = "UTF-8";
    
    /**
     * The string code for the destination application Doors.
     */
    public static final String DOORS = "DOORS";

    /**
     * The string code for the destination application DWA.
     */
    public static final String DWA = "DWA";
    
    /**
     * The name of the Festival message source spring bean.
     */
    private static final String FESTIVAL_MESSAGE_SOURCE_BEAN_NAME = "messageSource";

    /**
     * The application message source, used to find the internationalised names of the destination applications.
     */
    private ICUMessageSource messageSource;

    /**
     * Initializes the servlet.
     */
    public void init() throws ServletException {
        // Acquire the messageSource bean from Spring
        ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // This must run before any request, because getPreferredApplicationName depends on it. A
        // missing bean or wrong type fails init, and getWebApplicationContext returns null without
        // a Spring context, which causes a NullPointerException here.
        messageSource = (ICUMessageSource) applicationContext.getBean(FESTIVAL_MESSAGE_SOURCE_BEAN_NAME); 
    }

    /**
     * {@inheritDoc}
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Only ConfigurationException becomes a 500 response. An unknown application value is
        // answered with a bad request response by makeUrlForPreferredApplication.
        try {
            // Set the encoding of the response.
            response.setCharacterEncoding(RESPONSE_ENDODING);

            // Extract all the request parameters we need. Besides "urn", the client may append a parameter
            // called "action", which can be one of:
            // - "reset": Show a page indicating that the user's selection has been reset and that he'll
            //            be shown a selection dialogue next time. In this case THE COOKIE IS REMOVED.
            // - "redirect": User has successfully selected his default application. Forward the request to the
            //               application he's chosen and, in the case he has checked the remember selection
            //               checkbox, set a cookie with selected application's name.
            // Missing: Forward the request to his preferred application.
            // If there's no preferred application, go to the selection page...
            // Any value other than the above: show the reset selection page.

            Locale userLocale = (Locale) request.getSession().getAttribute("userLocale");
            // This also stores the cookie as a request attribute that the JSPs can read.
            Cookie preferredApplicationCookie = findPreferredApplicationCookie(request);
            String urnParam = request.getParameter("urn");
            // getSession creates a session if none exists, so every request, including one with no
            // parameters, starts a session.
            String actionParam = request.getParameter("action");

            // Value of some parameters is pulled from the session, so that they are not lost on redirect request
            String originalQueryStringParam = (String) request.getSession().getAttribute(ORIGINAL_QUERY_STRING);

            // and for commodity...
            final boolean noUrn = (urnParam == null) || urnParam.length() == 0;
            // An empty action counts the same as a missing one, so "action=" behaves like no
            // action.
            final boolean noAction = (actionParam == null) || actionParam.length() == 0;
            // Checked first, so a request with no parameters always shows the reset page, whatever
            // the cookie says.
            final boolean noParams = !request.getParameterNames().hasMoreElements();

            // Store property to the context for the jsp to use.
            if (noParams) {
                String preferredApplicationName;
                if (preferredApplicationCookie == null) {
                    // With no cookie, the JSP gets a null name. With an unrecognised cookie value,
                    // it gets an empty string.
                    preferredApplicationName = null;
                } else {
                    preferredApplicationName = getPreferredApplicationName(preferredApplicationCookie.getValue(),
                        userLocale);
                }
                request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
                // Overwrites the attribute set by findPreferredApplicationCookie with the same
                // cookie, or null when there is none.
                request.setAttribute("PREFERRED_APPLICATION", preferredApplicationCookie);
                // There are no params passed to the servlet!
                // Handle this by showing the reset selection page.
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(RESET_SELECTION_PAGE);
                // The return after forward is required, because any further forward or error would
                // fail on a committed response.
                dispatcher.forward(request, response);
                return;
            }
            // If a urn is provide then...
            else if (!noUrn) {
            	// We need to know the enablement states at this point.
                Configuration config = Configuration.getInstance(); 
                // Reads the flags on every request, but the singleton never reloads the file, so
                // edits take effect only after a restart.
                boolean doorsEnabled = config.getBooleanProperty(Configuration.Parameter.DOORS_ENABLE);
                boolean dwaEnabled = config.getBooleanProperty(Configuration.Parameter.DWA_ENABLE);
                 
                // With exactly one application enabled, the cookie, the action and the
                // rememberSelection parameter are all ignored.
                if (doorsEnabled && !dwaEnabled) {
                    // 1. DOORS is enabled, DWA is disabled. 
                    // - Redirect to the app without asking for preferences
                    String preferredApplicationName = DOORS;
                    String destinationUrl = RedirectorHelper.makeDoorsUrl(request.getQueryString());
                    // false is passed because there is nothing to choose between, so no update
                    // selection link is offered.
                    doRedirect(request, response, preferredApplicationName, destinationUrl, false);
                    return;
                } else
                    if (!doorsEnabled && dwaEnabled) {
                    	// 2. DWA is enabled, DOORS is disabled.
                    	// - Redirect to the app without asking for preferences
                        String preferredApplicationName = DWA;
                        String destinationUrl = RedirectorHelper.makeDwaUrl(request.getQueryString());
                        doRedirect(request, response, preferredApplicationName, destinationUrl, false);
                        return;
                    } else
                        if (!doorsEnabled && !dwaEnabled) {
                        	// 3. Both DOORS and DWA are disabled
                        	// - Stop with a configuration exception
                        	throw new ConfigurationException("Invalid redirector configuration.  No destination application enabled.");
                        } else {
                        	// 4. Both DOORS and DWA are enabled.
                        	// If the user hasn't asked for a specific target,
                        	// 4.1.  Redirect to the preferred application if there is one,
                        	// 4.2.  Otherwise store the query string and ask for the destination app selection.
                        	if (noAction) {
                        		// An enabled pair with a cookie redirects without asking. A cookie
                        		// value that is neither DOORS nor DWA counts as no preference.
                        		if (null!=preferredApplicationCookie && isKnownApplication(preferredApplicationCookie.getValue())){
                        			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(REDIRECT_PAGE);
                        			
                        			String destinationUrl = makeUrlForPreferredApplication(preferredApplicationCookie.getValue(), request.getQueryString(), response);
                        			// The cookie's value is known, so this is never null and the
                        			// forward always happens.
                        			if (null != destinationUrl) {
                        				String preferredApplicationName = getPreferredApplicationName(preferredApplicationCookie.getValue(), userLocale);
                        				request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
                        				request.setAttribute(DESTINATION_URL, destinationUrl);
                        				// Unlike doRedirect, this path always shows the update
                        				// selection link, because the user has a choice to change.
                        				request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH); 
                        				dispatcher.forward(request, response);
                        			}
                        			return;
                        		}

                        		// Store request parameter so that it can be used for the redirected request coming
                        		// from the select application page.
                        		request.getSession().setAttribute(ORIGINAL_QUERY_STRING, request.getQueryString());

                        		// The session attribute set just above is what the later redirect
                        		// action reads as originalQueryStringParam.
                        		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(SELECT_APPLICATION_PAGE);
                        		dispatcher.forward(request, response);    
                        		return;
                        	} else if (REDIRECT_ACTION.equals(actionParam)) {
                        		// Only a case-insensitive "true" remembers the choice, and a
                        		// missing parameter means false.
                        		boolean rememberSelectionParam = Boolean.valueOf(request.getParameter("rememberSelection")).booleanValue();
                        		String applicationParam = request.getParameter("application");

                        		// Uses the query string saved in the session, not the current one.
                        		// If the session expired or the select page was skipped, the
                        		// current query string is used instead.
                        		String queryString = (null != originalQueryStringParam) ? originalQueryStringParam : request.getQueryString();
                        		String destinationUrl = makeUrlForPreferredApplication(applicationParam, queryString, response);

                        		if (rememberSelectionParam && null != destinationUrl) {
                        			// The URL is made first, so an unknown application value is
                        			// refused before it can be stored. The cookie has no explicit path, so
                        			// its scope is the container default.
                        			Cookie cookie = new Cookie(PREFERRED_APPLICATION_COOKIE_NAME, applicationParam);
                        			cookie.setMaxAge(COOKIE_MAX_AGE_SECONDS);
                        			response.addCookie(cookie);
                        		}

                        		if (null != destinationUrl) {
                        			String preferredApplicationName = getPreferredApplicationName(applicationParam, userLocale);
                        			request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
                        			request.setAttribute(DESTINATION_URL, destinationUrl);
                        			request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH);
                        			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(REDIRECT_PAGE);
                        			dispatcher.forward(request, response);
                        		}
                        		return;
                        	}
                        }
            }
            // Reached when a urn is present with an enabled pair and an action other than
            // redirect, or when there is no urn at all. So a reset also works with a urn.
            if (RESET_ACTION.equals(actionParam)) {
                // The user has reset his selected application
                // (which removes the cookie). This is his last page.
                if (null != preferredApplicationCookie) {
                    // Remove the Preferred Application cookie.
                    preferredApplicationCookie.setMaxAge(0);
                    response.addCookie(preferredApplicationCookie);
                }

                // The reset page is shown even when there was no cookie to remove.
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(RESET_SELECTION_PAGE);
                dispatcher.forward(request, response);
                return;

            } else {
                // The request is not supported. Show the reset selection page,
            	// flagging parameters that have been passed but are not supported.
                if (request.getParameterNames() != null && request.getParameterNames().hasMoreElements()) {
                    // Always true here, since the no-parameter case returned earlier, so any
                    // unsupported request is flagged.
                    request.setAttribute(UNKNOWN_PARAMETERS, Boolean.TRUE);
                }
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(RESET_SELECTION_PAGE);
                dispatcher.forward(request, response);
                return;
            }
        } catch (ConfigurationException ce) {
            // In the case of a ConfigurationException, send an error and bail... 
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ce.toString());
            // Sending the error needs an uncommitted response, which holds because every branch
            // that throws ConfigurationException does so before forwarding.
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Handle POST in the same way as GET.
        doGet(request, response);
    }

    /**
     * Prepares the redirection page.
     * @param request The request object that is passed to the servlet.
     * @param response The response object that is passed to the servlet.
     * @param preferredApplicationName The preferred application to use in the human readable form.
     * @param destinationUrl The URL to fill in the redirection page.
     * @param showUpdateSelectionLink Determines whether to show the update selection link or not. 
     * @throws IOException
     * @throws ServletException
     */
    private void doRedirect(HttpServletRequest request, HttpServletResponse response, String preferredApplicationName, String destinationUrl, boolean showUpdateSelectionLink) throws IOException, ServletException {
        // The JSP reads these attribute names. Leaving UPDATE_SELECTION_URL unset hides the update
        // link.
        request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
        request.setAttribute(DESTINATION_URL, destinationUrl);
        if(showUpdateSelectionLink) {
        	request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH); 	
        }
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(REDIRECT_PAGE);
        dispatcher.forward(request, response);
    }

	/**
	 * Returns the localised name for DOORS or DWA. Any other value, including null, gives ""
	 * rather than null.
	 */
	private String getPreferredApplicationName(String preferredApplicationParam, Locale userLocale) {
        // Attempt to find the internationalised name of the application that's been selected.
        String applicationName = null;
        if (DOORS.equals(preferredApplicationParam)) {
            applicationName = messageSource.getMessage(RedirectorGlobalisationKey.APPLICATION_NAME_DOORS, userLocale);
        } else if (DWA.equals(preferredApplicationParam)) {
            applicationName = messageSource.getMessage(RedirectorGlobalisationKey.APPLICATION_NAME_DWA, userLocale);
        }

        // A null from the message source becomes "", so the JSP never gets a null name for a known
        // application.
        if (null == applicationName) {
            // getMessage may return null
            applicationName = "";
        }
        return applicationName;
    }


	/**
	 * Only the exact strings "DWA" and "DOORS" are accepted. Anything else, including null, is
	 * answered with a bad request response, and null is returned.
	 */
	@SuppressWarnings("FS_BAD_FILE_SEPARATOR")
    private String makeUrlForPreferredApplication(String preferredApplication, String requestQueryString, HttpServletResponse httpServletResponse) throws IOException, ConfigurationException {
        // Create the destination URL based on which application were redirecting to.
        if (DWA.equals(preferredApplication)) {
            return RedirectorHelper.makeDwaUrl(requestQueryString);
        } else if (DOORS.equals(preferredApplication)) {
            return RedirectorHelper.makeDoorsUrl(requestQueryString);
        } else {
            httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
    }

    private static boolean isKnownApplication(String application) {
        return DOORS.equals(application) || DWA.equals(application);
    }

    /**
     * Returns the first cookie with the name, so duplicates later in the array are ignored.
     * getCookies returns null when the request has no cookies.
     */
    protected Cookie findPreferredApplicationCookie(HttpServletRequest httpServletRequest) {
        Cookie[] cookies = httpServletRequest.getCookies();
        if (null != cookies) {
            for (Cookie cookie : cookies) {
                if (PREFERRED_APPLICATION_COOKIE_NAME.equals(cookie.getName())) {
                    httpServletRequest.setAttribute(PREFERRED_APPLICATION_COOKIE_NAME, cookie);
                    return cookie;
                }
            }
        }
        return null;
    }

}
