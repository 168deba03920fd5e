package com.torlavex.festival.generalservices.drml;

import com.torlavex.festival.generalservices.drml.codec.DrmlCodecFactory;
import com.torlavex.festival.generalservices.drml.codec.DrmlDecoder;
import com.torlavex.festival.generalservices.drml.codec.DrmlEncoder;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A grouping of methods to convert DRML values to XHTML and plain text,
 * and plain text to DRML values.
 */

public abstract class DrmlTransformations {

    // Element wrapping the XHTML output as a single root.
    private static final String DIV_TAG = "div";

    /**
     * Convert a DRML value to an XHTML string.
     *
     * @param drmlValue Value to be converted.
     * @param conversionContext Context in which conversion to take place.
     * @return XHTML String.
     * @throws XMLStreamException
     * @throws UnsupportedEncodingException
     */
    public static String transformValueToXhtmlString(DrmlValue drmlValue,
            DrmlToXhtmlContext conversionContext) throws XMLStreamException,
            UnsupportedEncodingException {
        // The stream writer created by the factory writes its default encoding, which the UTF-8
        // decoding here assumes.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        transformValueToXhtmlStream(drmlValue, outStream, conversionContext);
        // Decoding as UTF-8 relies on the byte-stream overload having written UTF-8.
        return outStream.toString("UTF-8");
    }

    /**
     * Convert a DRML value to plain text, sending it to a supplied Writer.
     * @param drmlValue Value to be converted
     * @param writingStream stream to which plain text is sent
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void transformValueToPlainTextString(DrmlValue drmlValue, Writer writingStream)
            throws XMLStreamException, IOException {
        DrmlDecoder decoder = DrmlCodecFactory.getPlainTextDecoder(writingStream);
        decoder.decode(drmlValue.getXmlStream());
        // Flushing lets callers that wrap a byte stream read the full output straight away.
        writingStream.flush();
    }

    /**
     * Convert a DRML value to an XHTML stream.
     *
     * @param drmlValue Value to be converted.
     * @param outputStream Stream to which XHTML is sent.
     * @param conversionContext Context in which conversion to take place.
     * @throws XMLStreamException
     */
    public static void transformValueToXhtmlStream(DrmlValue drmlValue,
            OutputStream outputStream, DrmlToXhtmlContext conversionContext)
            throws XMLStreamException {
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter outputWriter =
                outputFactory.createXMLStreamWriter(outputStream);
        // A DRML value may hold several top-level nodes; the div gives the XHTML one root element.
        outputWriter.writeStartElement(DIV_TAG);
        transformValueToXhtmlStream(drmlValue, outputWriter, conversionContext);
        outputWriter.writeEndElement();
        // Closing the XMLStreamWriter does not close the caller's OutputStream, so the stream
        // stays open for the caller.
        outputWriter.flush();
        outputWriter.close();
    }

    /**
     * Convert a DRML value to an XHTML stream.
     *
     * @param drmlValue Value to be converted.
     * @param outputWriter XMLStreamWriter for output.
     * @param conversionContext Context in which conversion to take place.
     * @throws XMLStreamException
     */
    public static void transformValueToXhtmlStream(DrmlValue drmlValue,
            XMLStreamWriter outputWriter, DrmlToXhtmlContext conversionContext)
            throws XMLStreamException {
        // This overload writes no wrapper element, so callers can embed the output in a document
        // they are already writing.
        DrmlDecoder decoder = DrmlCodecFactory.getXHTMLDecoder(outputWriter,
                conversionContext);
        decoder.decode(drmlValue.getXmlStream());
    }

    /**
     * Convert a DRML value to plain text.
     *
     * @param drmlValue Value to be converted
     * @return The plain text
     * @throws XMLStreamException
     */
    public static String transformValueToPlainTextString(DrmlValue drmlValue)
            throws XMLStreamException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            // UTF-8 is always supported, so an IOException here signals an internal fault and is
            // reported as an invariant violation.
            OutputStreamWriter out = new OutputStreamWriter(outStream, "UTF-8");
            transformValueToPlainTextString(drmlValue, out);
            // The overload being called has flushed the writer, so every byte is in outStream by
            // this point.
            return outStream.toString("UTF-8");
        } catch (IOException uee) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                "cannot convert to UTF-8: " + uee);
        }
    }

    /**
     * Builds a DrmlValue from the supplied string encoding plain text.
     *
     * @param plainText the plain text.
     * @return the constructed DRML value.
     */
    public static DrmlValue transformPlainTextToDrmlValue(String plainText) {
        // A null plainText fails here with an exception before any encoding happens.
        return transformPlainTextToDrmlValue(new StringReader(plainText));
    }


    /**
     * Builds DRML from the supplied plain text.
     *
     * @param plainTextReader a StringReader providing plain text.
     *
     * @param outputWriter a Writer providing DRML constructed
     *        from the supplied plain text.
     */
    public static void transformPlainTextToDrmlValue(StringReader plainTextReader, Writer outputWriter) {
        // This overload neither flushes nor closes outputWriter; that is left to the caller.
        DrmlEncoder encoder = DrmlCodecFactory.getPlainTextEncoder(outputWriter);
        encoder.encode(plainTextReader);
    }

    /**
     * Builds a DrmlValue from the supplied Reader of plain text.
     *
     * @param plainTextReader a StringReader providing plain text.
     *
     * @return the constructed DRML value.
     */
    public static DrmlValue transformPlainTextToDrmlValue(StringReader plainTextReader) {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            final OutputStreamWriter outputWriter = new OutputStreamWriter(outStream, "UTF-8");
            transformPlainTextToDrmlValue(plainTextReader, outputWriter);
            // Without this flush, characters still buffered in the OutputStreamWriter would be
            // missing from the value.
            outputWriter.flush();
            return new DrmlValueImpl(outStream.toString("UTF-8"));
        } catch (IOException ioe) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                            "Failure encoding value: " + ioe);
        }
    }

}
