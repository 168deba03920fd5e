package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.licensing.PackageManager;

import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * \addtogroup GeneralServices
 *
 * <h1>DWAAuthenticationToken</h1>
 * A login request from the login form: the user name and password, a single sign-on token, the URN of the
 * repository to log in to, a new password when the user changes it at login, the id of the HTTP session and the
 * package the user asked for.
 */
public class DWAAuthenticationToken extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String ssoToken;
    private final String repository;
    private final String newPassword;
    /**
     * Set after construction, not from the form fields. authenticate reads it as the universal
     * session id.
     */
    private String sessionId;
    /**
     * Set after construction as well; authenticate does not read it.
     */
    private PackageManager.UserPackage selectedPackage;

    public DWAAuthenticationToken(String username, String password, String ssoToken, String repository,
                                  String newPassword) {
        // The user name becomes the principal and the password the credentials, as authenticate
        // reads them.
        super(username, password);
        this.ssoToken = ssoToken;
        this.repository = repository;
        this.newPassword = newPassword;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    /**
     * @return the URN of the repository, or "" for none
     */
    public String getRepository() {
        return repository;
    }

    /**
     * @return the new password, or null if the user keeps the old one
     */
    public String getNewPassword() {
        return newPassword;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public PackageManager.UserPackage getSelectedPackage() {
        return selectedPackage;
    }

    public void setSelectedPackage(PackageManager.UserPackage selectedPackage) {
        this.selectedPackage = selectedPackage;
    }
}
