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
        EDITOR, REVIEWER;

        /**
         * @return whether a user in this package may do what the given package allows: the editor package allows
         *         all that the reviewer package does
         */
        public boolean allowsOperationsFor(UserPackage userPackage) {
            // EDITOR.allowsOperationsFor(REVIEWER) is true; REVIEWER.allowsOperationsFor(EDITOR)
            // is false.
            return this == userPackage || this == EDITOR;
        }
    }

    private PackageManager() {
    }
}
