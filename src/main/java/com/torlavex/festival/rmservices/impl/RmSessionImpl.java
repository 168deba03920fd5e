package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManagerImpl;
import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmSession;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The user's session: the package is kept in the user session's context, and closing the session discards the
 * data model sessions opened for it and the objects kept for it.
 */
@ThreadSafe
@Immutable
public class RmSessionImpl implements RmSession {

    private final DataModelFinder dataModelFinder;
    private final IdentifiableObjectManagerImpl identifiableObjectManager;

    public RmSessionImpl(DataModelFinder dataModelFinder, IdentifiableObjectManagerImpl identifiableObjectManager) {
        this.dataModelFinder = dataModelFinder;
        this.identifiableObjectManager = identifiableObjectManager;
    }

    public PackageManager.UserPackage getUserPackage() {
        return UserSession.getUserSessionContext().getCurrentPackage();
    }

    public void setUserPackage(PackageManager.UserPackage userPackage) {
        // A null package is rejected before the context is touched, so the current package stays
        // as it was.
        if (userPackage == null) {
            throw new DWALicensingException(DWALicensingException.Reason.UNRECOGNISED_PACKAGE_REQUESTED, userPackage);
        }
        UserSession.getUserSessionContext().setCurrentPackage(userPackage);
    }

    /**
     * @param sessionId the id of the session, the same as its user session's universal id
     */
    public void closeSession(String sessionId) {
        LogSystem.debug(getClass(), "closing the data model sessions of {0}", sessionId);
        // Both stores are cleared for the same id: the data model caches first, then the objects
        // kept for the session.
        dataModelFinder.discardDataModelCachesForSession(sessionId);
        identifiableObjectManager.discardSession(sessionId);
    }
}
