package com.torlavex.festival.generalservices.xmlutil;

/**
 * An attribute of a result document, known by its name.
 */
public interface ResultAttribute {

    /**
     * XmlResultIterator compares this with attribute names in no namespace.
     */
    String getXmlTag();
}
