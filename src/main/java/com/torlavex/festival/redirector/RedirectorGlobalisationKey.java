package com.torlavex.festival.redirector;

import com.torlavex.festival.globalisation.GlobalisationKey;

/**
 * Enumeration of keys that can be used to access text in various locales that are displayed by the DOORS Redirector.
 */
public enum RedirectorGlobalisationKey implements GlobalisationKey {

    /**
     * The short name of the DOORS application.
     */
    APPLICATION_NAME_DOORS,

    /**
     * The short name of the DWA application.
     */
    APPLICATION_NAME_DWA,

    /**
     * The title of the redirector service as displayed in the header of the page.
     */
    REDIRECTOR_SERVICE_TITLE,

    /**
     * A heading for an option to invoke a request in the DOORS application.
     */
    OPEN_IN_DOORS,

    /**
     * A heading for an option to invoke a request in the DWA application.
     */
    OPEN_IN_DWA,

    /**
     * A message displayed stating that a request is being opened in an application.
     */
    OPENING_IN_APPLICATION,

    /**
     * A property label description for a "save preference" security option.
     */
    REMEMBER_SELECTION,

    /**
     * A title for an error message stating that the redirector service was invoked
     * using unknown parameters.
     */
    UNKNOWN_PARAMETERS,

    /**
     * A link label for an option to reset the preferred application selection.
     */
    RESET_SELECTION,
    
    /**
     * A message stating that the DWA application is not currently available.
     */
    DWA_NOT_AVAILABLE,

    /**
     * A label for a link used to trigger an invocation in the DOORS application.
     */
    OPEN_IN_DOORS_OPTION,

    /**
     * A link heading for automatically redirecting to the preferred application for future requests.
     */
    AUTOMATIC_REDIRECT,

    /**
     * A link label for automatically redirecting to the preferred application for future requests.
     */
    AUTOMATIC_REDIRECT_LINK_LABEL,

    /**
     * A link label for updating the preferred application selection.
     */
    UPDATE_SELECTION_LINK_LABEL,

    /**
     * Descriptive text for updating the preferred application selection.
     */
    UPDATE_SELECTION,

    /**
     * A heading for the section of the screen that allows the preferred application selection to be reset.
     */
    RESET_PREFERENCES_HEADING,
    
    /**
     * Text displayed to indicate that no preferences have been set for the preferred application.
     */
    NO_PREFERENCES_SET,
    
    /**
     * A label for the current preferred application setting.
     */
    CURRENT_PREFERRED_APPLICATION,
    
    /**
     * Descriptive text indicating that the preferred application has been reset.
     */
    PREFERRED_APPLICATION_RESET
    
}
