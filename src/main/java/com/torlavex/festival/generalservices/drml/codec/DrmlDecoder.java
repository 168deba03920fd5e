package com.torlavex.festival.generalservices.drml.codec;

import javax.xml.stream.XMLStreamReader;

/**
 * Renders DRML read from a stream into another form.
 */
public interface DrmlDecoder {

    /**
     * XMLStreamReader only moves forward, so each call needs a fresh reader.
     */
    void decode(XMLStreamReader inputDrmlStream);
}
