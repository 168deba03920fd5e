package com.torlavex.festival.generalservices.xmlutil;

/**
 * An element of a result document, known by its tag.
 */
public interface ResultElement {

    /**
     * XmlResultIterator.assertElement compares this with the current element's local name.
     */
    String getXmlTag();
}
