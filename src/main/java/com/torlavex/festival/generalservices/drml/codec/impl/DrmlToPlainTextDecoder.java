/*
 * Walks a DRML stream event by event and copies its text to the writer, turning each LINEBREAK
 * start and each PARAGRAPH end into a newline; all other markup is dropped. For example, a
 * PARAGRAPH holding "one", a LINEBREAK and "two" writes "one\ntwo\n". The writer is neither
 * flushed nor closed here, so the caller owns it.
 */
package com.torlavex.festival.generalservices.drml.codec.impl;

import com.torlavex.festival.generalservices.drml.DrmlConstants.DrmlElement;
import com.torlavex.festival.generalservices.drml.codec.DrmlDecoder;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Renders DRML as plain text: its text, with a line break for each line break element and after each paragraph.
 */
public class DrmlToPlainTextDecoder implements DrmlDecoder {

    private final Writer writer;

    public DrmlToPlainTextDecoder(Writer outputWriter) {
        this.writer = outputWriter;
    }

    @Override
    public void decode(XMLStreamReader inputDrmlStream) {
        try {
            // The loop calls next() before it looks at an event, so the event the reader already
            // stands on when decode is called is never handled.
            while (inputDrmlStream.hasNext()) {
                switch (inputDrmlStream.next()) {
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                case XMLStreamConstants.CDATA:
                    writer.write(inputDrmlStream.getText());
                    break;
                case XMLStreamConstants.START_ELEMENT:
                    // The newline is written on the start event, so an empty LINEBREAK element
                    // still gives exactly one.
                    if (DrmlElement.fromString(inputDrmlStream.getLocalName()) == DrmlElement.LINEBREAK) {
                        writer.write('\n');
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if (DrmlElement.fromString(inputDrmlStream.getLocalName()) == DrmlElement.PARAGRAPH) {
                        writer.write('\n');
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (XMLStreamException e) {
            // Both failures leave the method as unchecked exceptions, and text written before the
            // failure stays in the writer. Stream errors carry no reason of their own; write
            // errors become OUTPUT_ERROR with the exception's text as context.
            throw new InternalException(e);
        } catch (IOException e) {
            throw new InternalException(InternalException.Reason.OUTPUT_ERROR, e, e.toString());
        }
    }
}
