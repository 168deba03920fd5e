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
        assertEquals("an internal constraint was broken:  ", e.getMessage());
        assertEquals("x", e.getCause().getMessage());
        assertEquals("URL schema <v9> not recognised - <  >",
            new AddressingException(AddressingException.Reason.URL_SCHEMA_VERSION_NOT_RECOGNISED, "v9").getMessage());
    }

    @Test
    public void throwableConstructorsReportTheThrowable() {
        IllegalStateException cause = new IllegalStateException("boom");
        InternalException e = new InternalException(cause);
        assertSame(InternalException.Reason.UNEXPECTED_EXCEPTION, e.getReason());
        assertEquals("unexpected exception: java.lang.IllegalStateException: boom", e.getMessage());
        assertSame(cause, e.getCause());
        assertEquals("IOException : java.io.IOException: disk", new XmlException(new java.io.IOException("disk")).getMessage());
    }
}
