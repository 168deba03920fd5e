/*
 * Static factory methods that build the DRML codecs: a plain-text decoder and a plain-text encoder
 * bound to a caller's Writer, and an XHTML decoder bound to a StAX XMLStreamWriter.
 */
package com.torlavex.festival.generalservices.drml.codec;

import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.codec.impl.DrmlToPlainTextDecoder;
import com.torlavex.festival.generalservices.drml.codec.impl.DrmlToXhtmlDecoder;
import com.torlavex.festival.generalservices.drml.codec.impl.PlainTextToDrmlEncoder;

import java.io.Writer;

import javax.xml.stream.XMLStreamWriter;

public class DrmlCodecFactory
{
    public static DrmlDecoder getPlainTextDecoder(final Writer outputWriter)
    {
        return new DrmlToPlainTextDecoder(outputWriter);
    }

    /**
     * The context is what the XHTML decoder reads for the parts of attachment URLs and for whether
     * markup or attachments are suppressed.
     */
    public static DrmlDecoder getXHTMLDecoder(final XMLStreamWriter streamWriter, final DrmlToXhtmlContext conversionContext)
    {
        return new DrmlToXhtmlDecoder(streamWriter, conversionContext);
    }

    public static DrmlEncoder getPlainTextEncoder(final Writer outputWriter)
    {
        return new PlainTextToDrmlEncoder(outputWriter);
    }
}
