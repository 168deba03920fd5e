package com.torlavex.festival.generalservices.user;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.licensing.PackageManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * \addtogroup GeneralServices
 *
 * <h1>UserSessionContext</h1>
 * A logged-in user's session: its id, the credentials the user logged in with, the user's locale and the package
 * the user works in. It is the principal of the session's authentication.
 */
public class UserSessionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String universalSessionIdentifier;
    private final List<Credentials> credentials;
    /**
     * Volatile, so a locale set while one request is handled is seen by other threads reading the
     * same session. It starts as the JVM default locale.
     */
    private volatile Locale locale = Locale.getDefault();
    private volatile PackageManager.UserPackage currentPackage = PackageManager.UserPackage.EDITOR;

    public UserSessionContext(String universalSessionIdentifier, List<Credentials> credentials) {
        this.universalSessionIdentifier = universalSessionIdentifier;
        // A read-only view, so callers cannot change the list through this object. A null list
        // throws NullPointerException.
        this.credentials = Collections.unmodifiableList(credentials);
    }

    /**
     * @return the id of the session, the same on every server it reaches
     */
    public String getUniversalSessionIdentifier() {
        return universalSessionIdentifier;
    }

    public List<Credentials> getCredentials() {
        return credentials;
    }

    /**
     * @return the name the user logged in with
     */
    public String getLicensedUsername() {
        // The first credentials give the name, and with no credentials the result is null.
        return credentials.isEmpty() ? null : credentials.get(0).getUsername();
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public PackageManager.UserPackage getCurrentPackage() {
        return currentPackage;
    }

    public void setCurrentPackage(PackageManager.UserPackage currentPackage) {
        this.currentPackage = currentPackage;
    }
}
