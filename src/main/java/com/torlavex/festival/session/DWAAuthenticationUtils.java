package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Common and useful functionality for the authentication part of the DWA
 * 
 */
public abstract class DWAAuthenticationUtils {

	/**
	 * The SSO token parameter name for redirecting with login credentials
	 */
	public static final String TDS_SSO_TOKEN_PARAM = "TDS_SSO_TOKEN";

	/**
	 * Repository URN parameter name to indicate target repository for login
	 * attempt.
	 */
	public static final String REPOSITORY_URN_QUERY_PARAM_NAME = "dwa_repository_value";

	/**
	 * Extract the repository URN value from query or form parameters.
	 * 
	 * @param request
	 *            The HTTP servlet request.
	 * @return The repository URN or null if not present.
	 */
	public static String readRepositoryUrn(HttpServletRequest request) {
		// Null when absent. An empty string is returned as given, and the login filter treats both
		// as "use the default repository".
		return request.getParameter(REPOSITORY_URN_QUERY_PARAM_NAME);
	}

	/**
	 * Extract the SSO token from the SSO cookie or URL query parameter
	 * 
	 * @param request
	 * @return The SSO token value
	 */
	public static String readSsoToken(HttpServletRequest request) {
		// If an SSO token is available then it should be processed.
		Cookie[] cookies = request.getCookies();
		if (null != cookies) {
			// A cookie wins over the request parameter. A cookie value is returned even when
			// empty, unlike the parameter.
			for (Cookie cookie : cookies) {
				if (TDS_SSO_TOKEN_PARAM.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		// If there was no cookie then look for it as a request parameter value.
		String ssoToken = request.getParameter(TDS_SSO_TOKEN_PARAM);
		// An empty parameter counts as absent.
		if (null != ssoToken && ssoToken.length() > 0) {
			return ssoToken;
		}
		return null;
	}

	/**
	 * Find out which repository to log in to by default
	 * 
	 * @return The repository Urn for the default repository
	 */
	public static Urn getDefaultRepositoryUrn() {
		Configuration configuration = ConfigurationImpl.getInstance();
		List<Urn> repositoryUrns = configuration.visibleRepositoryUrns();
		// Throws NO_REPOSITORY_AVAILABLE rather than returning null, so callers need no null
		// check.
		if (repositoryUrns.isEmpty()) {
			throw new InvalidMethodException(InvalidMethodException.Reason.NO_REPOSITORY_AVAILABLE, new Object[0]);
		} else {
			// The first visible repository is the default, so the order of visibleRepositoryUrns
			// decides it.
			return configuration.visibleRepositoryUrns().get(0);
		}
	}

	/**
	 * Find out which repository to log in to by default
	 * 
	 * @return The repository Name for the default repository
	 */
	public static String getDefaultRepositoryName() {
		Configuration configuration = ConfigurationImpl.getInstance();
		Urn urn = getDefaultRepositoryUrn();
		Map<String, String> repositoryUrnDetails = configuration.getRepositoryUrnDetails(urn);
		// Null when the details have no "name" entry.
		return repositoryUrnDetails.get("name");
	}
}
