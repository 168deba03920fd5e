package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.rmservices.RmServicesGlobalisationKey;

/**
 * Whether the user holds the lock of an object, and if another holds it, who, since when and over what.
 */
public interface LockStatus {

    /**
     * What a lock covers.
     */
    enum Scope {
        /**
         * Each scope carries the globalisation key under which it is shown to the user.
         */
        OBJECT(RmServicesGlobalisationKey.LOCK_SCOPE_OBJECT),
        DOCUMENT(RmServicesGlobalisationKey.LOCK_SCOPE_DOCUMENT);

        private final GlobalisationKey globalisationKey;

        private Scope(GlobalisationKey globalisationKey) {
            this.globalisationKey = globalisationKey;
        }

        public GlobalisationKey getGlobalisationKey() {
            return globalisationKey;
        }

        /**
         * The scope of the existing lock that refused a lock.
         */
        public static Scope fromException(ObjectLockFailedException exception) {
            // Matched by constant name, so the failed lock's scope must be named OBJECT or
            // DOCUMENT. Any other name makes valueOf throw IllegalArgumentException.
            return valueOf(exception.getFailedLock().getScope().name());
        }
    }

    boolean isLockHeld();

    String getUser();

    String getLockedAt();

    Scope getScope();

    /**
     * @return the objects whose values changed with the lock; never null
     */
    GuidList getInheritors();
}
