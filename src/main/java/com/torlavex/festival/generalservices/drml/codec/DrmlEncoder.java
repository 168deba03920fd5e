package com.torlavex.festival.generalservices.drml.codec;

import java.io.StringReader;

/**
 * Writes DRML for content read from another form.
 */
public interface DrmlEncoder {

    /**
     * The input is read once, forward; pass a fresh reader on each call.
     */
    void encode(StringReader input);
}
