package com.torlavex.festival.generalservices.authentication;

/**
 * \addtogroup GeneralServices
 *
 * <h1>CredentialVerifierResult</h1>
 * The outcome of a credential check; the user's id and names are given only for a user let in.
 */
public class CredentialVerifierResult implements CredentialVerifier.Result {

    private final Status status;
    private final String userId;
    private final String fullName;
    private final String userName;

    /**
     * For a failed check: the id and both names are null.
     */
    public CredentialVerifierResult(Status status) {
        this(status, null, null, null);
    }

    /**
     * Nothing checks the id and names against the status; any of them may be null.
     */
    public CredentialVerifierResult(Status status, String userId, String fullName, String userName) {
        this.status = status;
        this.userId = userId;
        this.fullName = fullName;
        this.userName = userName;
    }

    public Status getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserName() {
        return userName;
    }
}
