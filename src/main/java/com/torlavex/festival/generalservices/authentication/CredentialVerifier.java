package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.identity.Urn;

/**
 * \addtogroup GeneralServices
 *
 * <h1>CredentialVerifier</h1>
 * Checks the credentials a user logs in to a repository with.
 */
public interface CredentialVerifier {

    /**
     * The login passes the same repository URN here as the one the credentials hold.
     */
    Result verify(Urn repositoryUrn, Credentials credentials);

    /**
     * The outcome of a check, and for a user let in, who they are.
     */
    interface Result {

        enum Status {
            /**
             * A login accepts SUCCESS, and SUCCESS_PASSWORD_CHANGE_REQUIRED only with a new
             * password. Every other status refuses it.
             */
            SUCCESS, SUCCESS_PASSWORD_CHANGE_REQUIRED, FAILED_BAD_CREDENTIALS, FAILED_PASSWORD_EXPIRED_NO_CHANGE,
            FAILED_PASSWORD_REQUIRED, FAILED_BAD_USERNAME, FAILED_LOGIN_DISABLED, FAILED_PASSWORD_POLICY,
            FAILED_PROVIDER_UNAVAILABLE, FAILED_ACCOUNT_LOCKED, FAILED_UNEXPECTED_EXCEPTION,
            FAILED_NEW_PASSWORD_REQUIRED, FAILED_NEW_PASSWORD_MISMATCH
        }

        Status getStatus();

        String getUserId();

        String getFullName();

        String getUserName();
    }
}
