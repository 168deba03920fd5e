package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilterEntryPoint;

/**
 * An extension of {@link org.springframework.security.ui.webapp.AuthenticationProcessingFilterEntryPoint}
 * to add in support for enforcing mandatory HTTPS usage per {@link ConfigurationDefinition}
 * 
 * 
 */
public class DWAAuthenticationProcessingFilterEntryPoint extends AuthenticationProcessingFilterEntryPoint implements
		ApplicationListener {

	/**
	 * Installed as the thread's log context each time a login URL is chosen, so those log lines
	 * are tagged as authentication.
	 */
	private static final LogContext AUTHENTICATION_LOG_CONTEXT = new LogContext("AUTHENTICATION_LOG_CONTEXT",
			"AUTHENTICATION_LOG_CONTEXT");

	/**
	 * While null, SSO redirection is off and the login form URL is always used.
	 */
	private String ssoTokenAuthenticationUrl = null;

	/**
	 * Sets the SSO authentication token url.
	 * If the SSO authentication token is found in a request then the user will
	 * be redirected to this URL for authentication.
	 */
	public void setSsoTokenAuthenticationUrl(String ssoTokenAuthenticationUrl) {
		this.ssoTokenAuthenticationUrl = ssoTokenAuthenticationUrl;
	}

	/**
	 * Chooses where an unauthenticated request is sent. That is the login form, or the SSO URL
	 * when the request carries a token and an SSO URL is configured.
	 */
	@Override
	protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) {

		PublicContextHolder.setLogContext(AUTHENTICATION_LOG_CONTEXT);

		// The default answer, replaced only when the SSO condition below holds.
		String requestUrl = getLoginFormUrl();

		// Check for SSO token - if present, use a different URL.
		String ssoToken = DWAAuthenticationUtils.readSsoToken(request);
		if (null != ssoToken && null != ssoTokenAuthenticationUrl) {
			String repositoryUrn = DWAAuthenticationUtils.getDefaultRepositoryUrn().toUrnString();

			String encodedSsoToken;
			try {
				// The token comes from a cookie or parameter and may hold reserved characters, so
				// it is URL-encoded. UTF-8 is always supported, so the catch does not fire in
				// practice.
				encodedSsoToken = URLEncoder.encode(ssoToken, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}

			// For a token "a b" the query starts TDS_SSO_TOKEN=a+b. getDefaultRepositoryUrn throws
			// when no repository is visible, so the SSO request then fails instead of falling back
			// to the form.
			requestUrl = ssoTokenAuthenticationUrl + '?' + DWAAuthenticationUtils.TDS_SSO_TOKEN_PARAM + '=' + encodedSsoToken
					+ '&' + DWAAuthenticationUtils.REPOSITORY_URN_QUERY_PARAM_NAME + '=' + repositoryUrn;
			LogSystem.debug(this.getClass(), "Redirecting login using SSO Token.  URL: {0}", new Object[] { requestUrl });
		}
		return requestUrl;
	}




	/**
	 * When Initial Configuration is fired the DWA configuration is checked to
	 * identify if https is enforced and set within the DWAAuthenticationProcessingFilterEntryPoint
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		// Only the initial configuration event sets forceHttps. Every other event is ignored.
		if (event instanceof InitialConfigurationEvent) {
			Configuration configuration = ConfigurationImpl.getInstance();
			boolean force = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH);
			if (force) {
				LogSystem.info(DWAAuthenticationProcessingFilterEntryPoint.class,
						"Enabling mandatory HTTPS for user authentication", new Object[] {});
			}
			// Set in both directions, so a false setting also turns off any forceHttps given in
			// the bean definition.
			this.setForceHttps(force);
		}
	}


}
