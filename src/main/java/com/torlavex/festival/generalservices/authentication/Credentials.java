package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.identity.Urn;

import java.io.Serializable;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Credentials</h1>
 * What a user logged in to a repository with: a user name and password, or a single sign-on token.
 */
public class Credentials implements Serializable {

    /**
     * Kept at 1 while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final Urn repositoryUrn;
    private final String username;
    private final String password;
    private final String ssoToken;

    /**
     * Either the password or the token may be null. The login passes both as the request gave
     * them.
     */
    public Credentials(Urn repositoryUrn, String username, String password, String ssoToken) {
        this.repositoryUrn = repositoryUrn;
        this.username = username;
        this.password = password;
        this.ssoToken = ssoToken;
    }

    public Urn getRepositoryUrn() {
        return repositoryUrn;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the single sign-on token, or null if the user gave a password
     */
    public String getSsoToken() {
        return ssoToken;
    }
}
