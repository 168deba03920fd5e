package com.torlavex.festival.datamodel.impl.util;

import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * Reads numbers written in the URL-safe base 64 alphabet (A-Z, a-z, 0-9, '-', '_'), six bits a character, most
 * significant first.
 */
public final class Base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private Base64() {
    }

    /**
     * Decodes the characters from index start up to (not including) end; bits beyond the 64 a long holds are
     * dropped from the top.
     */
    public static long decodeToLong(String text, int start, int end) {
        long value = 0;
        for (int i = start; i < end; i++) {
            // The digit value runs from 0 for 'A' to 63 for '_'.
            int digit = ALPHABET.indexOf(text.charAt(i));
            if (digit < 0) {
                throw new InternalException(InternalException.Reason.INVALID_GUID, text);
            }
            // Six bits per character, so "BA" gives 1*64 + 0 = 64. An empty range gives 0. From
            // the eleventh character on, the first characters' top bits are lost.
            value = (value << 6) | digit;
        }
        return value;
    }
}
