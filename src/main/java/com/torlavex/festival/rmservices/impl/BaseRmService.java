package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.globalisation.FestivalMessageSource;

import org.springframework.context.MessageSource;

/**
 * Base of the services that make localised texts.
 */
public abstract class BaseRmService {

    private final FestivalMessageSource messageSource;

    /**
     * @param messageSource the application's message source, a FestivalMessageSource
     */
    protected BaseRmService(MessageSource messageSource) {
        // A source of any other class fails here with ClassCastException at construction, not at
        // first use.
        this.messageSource = (FestivalMessageSource) messageSource;
    }

    protected FestivalMessageSource getMessageSource() {
        return messageSource;
    }
}
