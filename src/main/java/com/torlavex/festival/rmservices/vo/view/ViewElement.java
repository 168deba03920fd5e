package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * An object's place in a view.
 */
public interface ViewElement {

    Guid getObjectGuid();

    /**
     * Text form, since paragraph numbers hold dots and dashes.
     */
    String getParagraphNumber();
}
