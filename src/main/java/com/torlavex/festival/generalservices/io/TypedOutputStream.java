package com.torlavex.festival.generalservices.io;

import java.io.IOException;

/**
 * \addtogroup GeneralServices
 *
 * <h1>TypedOutputStream</h1>
 * A destination for content whose MIME type is given before it is written.
 */
public interface TypedOutputStream {

    /**
     * Set this before the first write, so the type is known before any content goes out.
     */
    void setContentType(String contentType);

    void write(byte[] bytes, int offset, int length) throws IOException;

    void flush() throws IOException;
}
