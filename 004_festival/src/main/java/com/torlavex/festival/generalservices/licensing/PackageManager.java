package com.torlavex.festival.generalservices.licensing;

/**
 * \addtogroup GeneralServices
 *
 * <h1>PackageManager</h1>
 * The packages a user can work in.
 */
public final class PackageManager {

    /**
     * EDITOR may read and change data; REVIEWER may read it and discuss it.
     */
    public enum UserPackage {
        EDITOR, REVIEWER
    }

    private PackageManager() {
    }
}
