/*
 * Authenticates a DWAAuthenticationToken against one configured repository. authenticate matches
 * the token's repository string to a visible URN, gets that repository's SecurityProvider from its
 * ServerInterfaceFactory, verifies the credentials and changes the password when a new one is
 * given, closing the provider on every path once it has been obtained. A refusal is thrown as a
 * LoginFailedException or PasswordChangeFailedException carrying the provider's status, and a
 * success returns an authenticated token whose principal is a UserSessionContext.
 */
package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.util.Collections;

import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * \addtogroup GeneralServices
 *
 * <h1>DWAAuthenticationProvider</h1>
 * Checks a login request with the security provider of the repository it names (one of the configured
 * repositories; one whose adapter offers no security provider takes no logins), changing the password first when
 * the request carries a new one. A user let in gets a UserSessionContext as principal, holding the credentials for
 * the repository, with the HTTP session's id as the universal session id.
 */
public class DWAAuthenticationProvider implements AuthenticationProvider {

    /**
     * Spring Security checks this before calling authenticate, so only tokens of
     * DWAAuthenticationToken or a subclass reach the cast below.
     */
    public boolean supports(Class authentication) {
        return DWAAuthenticationToken.class.isAssignableFrom(authentication);
    }

    public Authentication authenticate(Authentication authentication) {
        DWAAuthenticationToken request = (DWAAuthenticationToken) authentication;
        Urn repositoryUrn = null;
        // Matching is an exact comparison with each URN's string, so a repository value equal to
        // no configured URN's string leaves repositoryUrn null.
        for (Urn urn : ConfigurationImpl.getInstance().visibleRepositoryUrns()) {
            if (urn.toUrnString().equals(request.getRepository())) {
                repositoryUrn = urn;
            }
        }
        if (repositoryUrn == null) {
            LogSystem.info(DWAAuthenticationProvider.class, "Login to unknown repository <{0}>", request.getRepository());
            throw new LoginFailedException(CredentialVerifier.Result.Status.FAILED_PROVIDER_UNAVAILABLE);
        }
        String username = (String) request.getPrincipal();
        Credentials credentials = new Credentials(repositoryUrn, username, (String) request.getCredentials(),
            request.getSsoToken());

        SecurityProvider securityProvider;
        try {
            securityProvider = ServerInterfaceFactory.getFactory(repositoryUrn.getRepositoryId())
                .makeSecurityProviderInterface(repositoryUrn.getRepositoryId());
        } catch (InternalException e) {
            // Only the NOT_IMPLEMENTED reason becomes a refused login; any other InternalException
            // propagates unchanged.
            if (e.getReason() != InternalException.Reason.NOT_IMPLEMENTED) {
                throw e;
            }
            LogSystem.info(DWAAuthenticationProvider.class, "No logins to repository <{0}>", repositoryUrn);
            throw new LoginFailedException(CredentialVerifier.Result.Status.FAILED_PROVIDER_UNAVAILABLE);
        }
        try {
            CredentialVerifier.Result.Status status = securityProvider.verify(repositoryUrn, credentials).getStatus();
            // SUCCESS_PASSWORD_CHANGE_REQUIRED counts as a pass only when the request carries a
            // new password; without one, the login fails with that status as the exception's
            // reason.
            boolean passwordCheckPassed = status == CredentialVerifier.Result.Status.SUCCESS
                || (status == CredentialVerifier.Result.Status.SUCCESS_PASSWORD_CHANGE_REQUIRED
                    && request.getNewPassword() != null);
            if (!passwordCheckPassed) {
                LogSystem.info(DWAAuthenticationProvider.class, "Login of <{0}> to <{1}> refused: {2}", username,
                    repositoryUrn, status);
                throw new LoginFailedException(status);
            }
            // The change runs whenever a new password is given, even after a plain SUCCESS, and is
            // passed the old credentials.
            if (request.getNewPassword() != null) {
                status = securityProvider.changePassword(repositoryUrn, credentials, request.getNewPassword())
                    .getStatus();
                if (status != CredentialVerifier.Result.Status.SUCCESS) {
                    throw new PasswordChangeFailedException(status);
                }
                // Rebuilt so the session and the returned token hold the new password rather than
                // the replaced one.
                credentials = new Credentials(repositoryUrn, username, request.getNewPassword(),
                    request.getSsoToken());
            }
        } finally {
            // Also runs after a refusal or a failed change, because both are thrown inside this
            // try.
            securityProvider.close();
        }

        // The session id is whatever was set on the token; it is null if setSessionId was never
        // called.
        UserSessionContext userSessionContext = new UserSessionContext(request.getSessionId(),
            Collections.singletonList(credentials));
        // The constructor that takes authorities marks the token authenticated; its credential is
        // the current password, which may be null for a single sign-on login.
        return new UsernamePasswordAuthenticationToken(userSessionContext, credentials.getPassword(),
            new GrantedAuthority[0]);
    }
}
