package com.torlavex.festival.globalisation;

import com.torlavex.festival.generalservices.exception.InternalException;

import org.springframework.context.HierarchicalMessageSource;
import org.springframework.context.MessageSource;

/**
 * Helpers for the platform's message sources.
 */
public final class GlobalisationUtils {

    /**
     * Only static helpers, so instances are not made.
     */
    private GlobalisationUtils() {
    }

    /**
     * @param messageSource a message source given by Spring, which may delegate to its context's parents
     * @return the FestivalMessageSource it is or delegates to
     */
    public static FestivalMessageSource findFestivalMessageSource(MessageSource messageSource) {
        MessageSource source = messageSource;
        // Follows parent links until a FestivalMessageSource is found; the given source itself
        // counts if it is one.
        while (!(source instanceof FestivalMessageSource)) {
            if (!(source instanceof HierarchicalMessageSource)) {
                // Also reached for a null source or parent, since null is not an instance of
                // either type.
                throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR,
                    "no FestivalMessageSource behind " + messageSource);
            }
            source = ((HierarchicalMessageSource) source).getParentMessageSource();
        }
        return (FestivalMessageSource) source;
    }
}
