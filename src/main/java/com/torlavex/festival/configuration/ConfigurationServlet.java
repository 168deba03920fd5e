/*
 * Accepts HTTP PUT requests that change the system configuration; the only resource it recognises
 * is the primary repository identifier. init looks up the configuration writer and the
 * registration manager beans once from the Spring web application context. Each PUT then sets up a
 * per-request log context, takes the resource name from the path, reads the new value from the
 * request body and hands it to the configuration writer. Errors are turned into HTTP error
 * responses, and the log context is cleared after every request.
 */
package com.torlavex.festival.configuration;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.ConfigurationWriter;
import com.torlavex.festival.generalservices.exception.ApplicationRegistrationException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.integration.ApplicationRegistrationManager;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ConfigurationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Bean names used by init for the lookup; they must match the names defined in the web
	 * application context or getBean fails when the servlet starts.
	 */
	private static String CONFIGURATION_BEAN_NAME = "systemConfiguration";
	ConfigurationWriter configurationWriter;

	private static String APP_REG_MANAGER_BEAN_NAME = "applicationRegistrationManager";
	ApplicationRegistrationManager applicationRegistrationManager;
	
	/**
	 * Maps each recognised resource path segment to its enum constant; toString returns the plain
	 * path name, so it can be compared directly with the stripped path info.
	 */
	private enum ConfigurationResourceNames {
		RESOURCE_NAME_PRIMARY_REPOSITORY_ID("primaryRepositoryId");
		
		private String strValue;
		ConfigurationResourceNames(String strValue) {this.strValue = strValue;}
		@Override
		public String toString() {return strValue;}
	};

	
    /**
     * Runs once per servlet instance, so the two fields it fills are shared by every request
     * thread.
     */
    public void init() {
        ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        configurationWriter = (ConfigurationWriter)appContext.getBean(CONFIGURATION_BEAN_NAME);
		applicationRegistrationManager = (ApplicationRegistrationManager)appContext.getBean(APP_REG_MANAGER_BEAN_NAME);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The log context has to be set before anything logs; the finally block below clears it so
		// the value does not carry over on a pooled thread.
		initialiseLogging(request);
		String resourceName = getResourceName(request);
		InputStream requestContentStream = request.getInputStream();
		Reader requestContentReader = new InputStreamReader(requestContentStream);
		BufferedReader bufferedRequestReader = new BufferedReader(requestContentReader);
		try {
			// An exact, case-sensitive match is needed, so "/primaryRepositoryId" matches but
			// "/PrimaryRepositoryId" gets a 404.
			if (ConfigurationResourceNames.RESOURCE_NAME_PRIMARY_REPOSITORY_ID.toString().equals(resourceName))	{
				handlePutPrimaryRepositoryId(bufferedRequestReader,response);
			}
			else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND,"No such configuration resource");
			}
		} catch (UncheckedException ue) {
			// The globalisation key and the text are joined into one message, which is both logged
			// and sent as the body of the 500 response.
			String message = ue.getGlobalisationKey() + " : " + ue.getMessage();
			LogSystem.warn(getClass(), message, new Object[] {});
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
		} finally {
			PublicContextHolder.clear();
		}

    }


	/**
	 * Tags log output with the client's CLIENT_LOG_ID header, which may be null, and the session
	 * id; getSession() creates a session when the request has none.
	 */
	private void initialiseLogging(HttpServletRequest request) {
		String clientLogId = request.getHeader("CLIENT_LOG_ID");
		//use the session Id for the server log id
		String sessionId = request.getSession().getId();

		LogContext logContext = new LogContext(clientLogId, sessionId);
		PublicContextHolder.setLogContext(logContext);

	}

	/**
	 * Strips every leading slash, so the path info "//primaryRepositoryId" becomes
	 * "primaryRepositoryId".
	 */
	private String getResourceName(HttpServletRequest request) {
		String name = request.getPathInfo();
		while (name.startsWith("/") && name.length() >= 1) {
			name = name.substring(1);
		}
		return name;
	}

	/**
	 * Only the first line of the body is used, and it is trimmed; a missing or blank line gives
	 * 400 without calling the writer.
	 */
	private void handlePutPrimaryRepositoryId(BufferedReader requestContent, HttpServletResponse response) throws IOException {
		String repositoryId = requestContent.readLine();
		if (null == repositoryId || (repositoryId = repositoryId.trim()).length() == 0) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Content required: Repository identifier");
			return;
		}
		try {
			configurationWriter.setSelectedRepository(repositoryId);
			LogSystem.info(getClass(), "primaryRepositoryId set to: {0}", new Object[] {repositoryId});
		} catch (ApplicationRegistrationException are) {
			// Only REPOSITORY_NOT_FOUND becomes a 400 response; any other reason is thrown again
			// so that doPut or the container deals with it.
			if (are.getReason() != ApplicationRegistrationException.Reason.REPOSITORY_NOT_FOUND) throw are;
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Cannot find repository in Application Registration. Repository not registered or registered incorrectly: " + repositoryId);
		}
	}

}
