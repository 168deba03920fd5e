package com.torlavex.festival.rmservices;

import com.torlavex.festival.globalisation.GlobalisationKey;

/**
 * The keys of the messages the services make.
 */
public enum RmServicesGlobalisationKey implements GlobalisationKey {
    /** The text of a link whose far end is not read yet. */
    LINKS_LOADING,
    /** What a lock covers: the object. */
    LOCK_SCOPE_OBJECT,
    /** What a lock covers: the whole document. */
    LOCK_SCOPE_DOCUMENT
}
