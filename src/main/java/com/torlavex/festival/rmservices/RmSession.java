package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.licensing.PackageManager;

/**
 * The user's session with the services: the package the user works in, and its end.
 */
public interface RmSession {

    /**
     * The package the session works in, as set with setUserPackage.
     */
    PackageManager.UserPackage getUserPackage();

    /**
     * @throws com.torlavex.festival.generalservices.exception.DWALicensingException if the package is not one
     *         the licensing recognises
     */
    void setUserPackage(PackageManager.UserPackage userPackage);

    /**
     * Discards what the services keep for the session.
     */
    void closeSession(String sessionId);
}
