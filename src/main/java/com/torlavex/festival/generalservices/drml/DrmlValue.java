package com.torlavex.festival.generalservices.drml;

import java.io.Serializable;

import javax.xml.stream.XMLStreamReader;

/**
 * A rich text value in DRML, the repository's markup. toString() gives the DRML text.
 */
public interface DrmlValue extends Serializable {

    /**
     * @return a reader over the value, inside a wrapper element
     */
    XMLStreamReader getXmlStream();

    /**
     * @return true if the value holds nothing but whitespace
     */
    boolean isConcreteValueBlank();

    /**
     * Returns a new value holding the same DRML text as this one.
     */
    DrmlValue deepCopy();
}
