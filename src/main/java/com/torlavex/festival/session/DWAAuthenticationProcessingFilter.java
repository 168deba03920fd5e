/*
 * Turns a login form post into an authentication request: it gathers username, password,
 * repository URN, SSO token, an optional new-password pair and an optional package, wraps them in
 * a DWAAuthenticationToken and passes it to the authentication manager. On success the
 * UserSessionContext principal gets the request's resolved locale and any selected package. Login
 * and password-change failures store their reason in the HTTP session before being rethrown.
 * setLocaleResolver must be called before a login can succeed, because localeResolver is
 * dereferenced only after authentication.
 */
package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.LoginFailedException;
import com.torlavex.festival.generalservices.authentication.PasswordChangeFailedException;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.globalisation.LocaleResolver;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilter;

/**
 * The authentication filter must understand how to obtain credentials from the
 * web layer, as well as the various DWA specific additional fields taken at
 * authentication such as currently active repository and requested package.
 * 
 * 
 */
public class DWAAuthenticationProcessingFilter extends AuthenticationProcessingFilter {

	/** New password field */
	public static final String NEW_PASSWORD_PARAM = "newpassword";

	public static final String CONFIRM_PASSWORD_PARAM = "confirmpassword";

	public static final String PACKAGE_SELECTION_PARAM = "package";

	/**
	 * Session attribute key under which the reason for the most recent login or password-change
	 * failure is kept for the view.
	 */
	public static final String DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME = "DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME";

	private LocaleResolver localeResolver;

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request) throws AuthenticationException {
		try {
			// The encoding only affects parameter decoding if it is set before the first parameter
			// is read, so this must stay ahead of every getParameter call.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogSystem.error(this.getClass(), "Invalid Encoding from Http Request", new Object[] {});
		}

		String repository = DWAAuthenticationUtils.readRepositoryUrn(request);
		// A missing or empty repository falls back to the first visible repository URN, which
		// throws InvalidMethodException when none are configured.
		if (null == repository || repository.length() == 0) {
			// fails if no repository is available at all
			repository = DWAAuthenticationUtils.getDefaultRepositoryUrn().toUrnString();
		}

		String username = obtainUsername(request);
		String password = obtainPassword(request);
		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}
		if (repository == null) {
			repository = "";
		}

		// Place the last username attempted into HttpSession for view rendering
		// purposes
		request.getSession().setAttribute(SPRING_SECURITY_LAST_USERNAME_KEY, username);

		String ssoToken = DWAAuthenticationUtils.readSsoToken(request);

		// check if we are dealing with a password change
		try {
			String newPassword = request.getParameter(NEW_PASSWORD_PARAM);
			// A password change is only attempted when the new password field is present at all;
			// its absence leaves newPassword null in the token.
			if (newPassword != null) {
				if (0 == newPassword.length()) {
					throw new PasswordChangeFailedException(CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_REQUIRED);
				}
				String confirmPassword = request.getParameter(CONFIRM_PASSWORD_PARAM);
				// For example, newpassword "abc" with confirmpassword "abd" fails with
				// FAILED_NEW_PASSWORD_MISMATCH before any authentication is attempted.
				if (confirmPassword == null || confirmPassword.length() == 0 || !confirmPassword.equals(newPassword)) {
					throw new PasswordChangeFailedException(CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_MISMATCH);
				}
			}

			// Setup the authentication request token including details - used
			// by DWAAuthenticationProvider.
			DWAAuthenticationToken authRequest = new DWAAuthenticationToken(username, password, ssoToken, repository, newPassword);
			// getSession() creates a session if none exists, so the token always carries a session
			// id.
			authRequest.setSessionId(request.getSession().getId());
			setDetails(request, authRequest);

			String pack = request.getParameter(PACKAGE_SELECTION_PARAM);
			if (null != pack) {
				try {
					// valueOf needs the exact enum constant name, so any other spelling becomes a
					// DWALicensingException naming the rejected value; that exception is not
					// caught below, so no failure reason is stored in the session.
					PackageManager.UserPackage selectedPackage = PackageManager.UserPackage.valueOf(pack);
					authRequest.setSelectedPackage(selectedPackage);
				} catch (IllegalArgumentException iae) {
					throw new DWALicensingException(DWALicensingException.Reason.UNRECOGNISED_PACKAGE_REQUESTED,
							new Object[] { pack });
				}
			}

			Authentication authentication = getAuthenticationManager().authenticate(authRequest);
			UserSessionContext userSessionContext = (UserSessionContext) authentication.getPrincipal();
			Locale locale = localeResolver.resolveLocale(request);
			userSessionContext.setLocale(locale);
			// The package is copied to the session context only when one was requested, leaving
			// the provider's choice otherwise.
			if (null != authRequest.getSelectedPackage()) {
				userSessionContext.setCurrentPackage(authRequest.getSelectedPackage());
			}
			return authentication;
		} catch (LoginFailedException lfe) {
			// Recording the reason before rethrowing lets the login page show why the attempt
			// failed.
			request.getSession().setAttribute(DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME, lfe.getReason());
			throw lfe;
		} catch (PasswordChangeFailedException pcfe) {
			request.getSession().setAttribute(DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME, pcfe.getReason());
			throw pcfe;
		}
	}

	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

}
