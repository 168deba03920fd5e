package com.torlavex.festival.generalservices.authentication;

import org.springframework.security.AuthenticationException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>LoginFailedException</h1>
 * The repository refused the user's credentials; the reason is the status of the check.
 */
public class LoginFailedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    private final CredentialVerifier.Result.Status reason;

    public LoginFailedException(CredentialVerifier.Result.Status reason) {
        // The message names the status, so a log shows the reason without getReason.
        super("Login failed: " + reason);
        this.reason = reason;
    }

    public CredentialVerifier.Result.Status getReason() {
        return reason;
    }
}
