/*
 * Checks how the two unchecked exceptions build their messages from a reason and its arguments.
 * Each argument fills a placeholder of the reason's text in order, and the reason itself is kept
 * as the globalisation key. A placeholder left without an argument comes out as blank space, and
 * the exception is still made.
 */
package com.torlavex.festival.generalservices.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UncheckedExceptionTest {

    @Test
    public void messageIsFilledFromTheContext() {
        AddressingException e = new AddressingException(AddressingException.Reason.URL_SCHEMA_VERSION_NOT_RECOGNISED, "v9", "http://x");
        assertEquals("URL schema <v9> not recognised - <http://x>", e.getMessage());
        assertSame(AddressingException.Reason.URL_SCHEMA_VERSION_NOT_RECOGNISED, e.getGlobalisationKey());
        assertEquals("URL_SCHEMA_VERSION_NOT_RECOGNISED", e.getGlobalisationKey().name());
    }

    @Test
    public void missingArgumentsLeaveTheirPlaceholdersEmpty() {
        InternalException e = new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new IllegalStateException("x"));
        // The cause gives the message no argument, so the text after the colon stays blank while
        // the cause's own message is kept.
        assertEquals("an internal constraint was broken:  ", e.getMessage());
        assertEquals("x", e.getCause().getMessage());
        // Only the first of the two placeholders gets an argument here, so the one inside the
        // second pair of angle brackets is left blank.
        assertEquals("URL schema <v9> not recognised - <  >",
            new AddressingException(AddressingException.Reason.URL_SCHEMA_VERSION_NOT_RECOGNISED, "v9").getMessage());
    }
}
