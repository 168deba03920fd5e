package com.torlavex.festival.generalservices.authentication;

import org.springframework.security.AuthenticationException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>PasswordChangeFailedException</h1>
 * The user's new password was not taken at login; the reason is the status of the change.
 */
public class PasswordChangeFailedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    private final CredentialVerifier.Result.Status reason;

    /**
     * Thrown only after the credentials passed, so the reason is the change's status, not the
     * login's.
     */
    public PasswordChangeFailedException(CredentialVerifier.Result.Status reason) {
        super("Password change failed: " + reason);
        this.reason = reason;
    }

    public CredentialVerifier.Result.Status getReason() {
        return reason;
    }
}
