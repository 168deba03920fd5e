package com.torlavex.festival.generalservices.drml.codec.impl;

import com.torlavex.festival.generalservices.drml.codec.DrmlEncoder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Writes plain text as DRML: the text with XML's special characters escaped and the characters XML does not allow
 * left out. Line breaks, tabs and spaces stay as they are; the XHTML rendering shows them.
 */
public class PlainTextToDrmlEncoder implements DrmlEncoder {

    /**
     * The writer belongs to the caller; encode neither flushes nor closes it.
     */
    private final Writer writer;

    public PlainTextToDrmlEncoder(Writer outputWriter) {
        this.writer = outputWriter;
    }

    @Override
    public void encode(StringReader input) {
        try {
            StringWriter text = new StringWriter();
            // The whole input is buffered first, because characters XML does not allow are removed
            // from the full text before any escaping.
            input.transferTo(text);
            // Example: "a<b & c" is written as "a&lt;b &amp; c". Quotes and apostrophes pass
            // through as they are, which is enough for element text but not for attribute values.
            for (char c : XmlUtils.removeInvalidXmlCharacters(text.toString()).toCharArray()) {
                switch (c) {
                case '&':
                    writer.write("&amp;");
                    break;
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                default:
                    writer.write(c);
                }
            }
        } catch (IOException e) {
            throw new InternalException(InternalException.Reason.OUTPUT_ERROR, e, e.toString());
        }
    }
}
