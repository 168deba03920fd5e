/*
 * Streams DRML from a StAX reader into XHTML on a StAX writer in a single pass, event by event.
 * decode wraps transform, which maps each start and end element through conversionMap or a special
 * case and hands every text event to writeText. Attachments become img elements whose src URL is
 * built from the conversion context. The context can also switch off all element output, or only
 * attachments. prevChar is state that transform resets and writeText carries across text events.
 */
package com.torlavex.festival.generalservices.drml.codec.impl;

import com.torlavex.festival.generalservices.drml.DrmlConstants.DrmlAttribute;
import com.torlavex.festival.generalservices.drml.DrmlConstants.DrmlElement;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.codec.DrmlDecoder;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlAttribute;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlElement;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlQueryParameter;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.jcip.annotations.NotThreadSafe;

/**
 * Class used to render DRML to XHTML.
 * Because the output of this class is delivery mechanism specific it needs to be passed in a class
 * that defines the context: how to convert attachment URLs, for example.
 * This class is not thread-safe.
 */
@NotThreadSafe
public class DrmlToXhtmlDecoder implements DrmlDecoder
{
    private XMLStreamWriter xhtmlWriter;
    private DrmlToXhtmlContext conversionContext;
    /**
     * Last character seen by writeText. It is kept across text events because a reader may split
     * one run of text, such as a \r\n pair or two spaces, over several CHARACTERS events.
     */
    private char prevChar;

    /**
     * Elements with a one-to-one tag mapping, used by the default branch of transform. LINEBREAK
     * and ATTACHMENT also have entries, but their own cases handle them first.
     */
    private static final Map<DrmlElement, XhtmlElement> conversionMap = new HashMap<>();

    static
    {
        conversionMap.put(DrmlElement.STRONG, XhtmlElement.B);
        conversionMap.put(DrmlElement.PARAGRAPH, XhtmlElement.P);
        conversionMap.put(DrmlElement.LINEBREAK, XhtmlElement.BR);
        conversionMap.put(DrmlElement.STRIKETHRU, XhtmlElement.STRIKE);
        conversionMap.put(DrmlElement.UNDERLINE, XhtmlElement.U);
        conversionMap.put(DrmlElement.BLOCKQUOTE, XhtmlElement.BLOCKQUOTE);
        conversionMap.put(DrmlElement.UNORDEREDLIST, XhtmlElement.UL);
        conversionMap.put(DrmlElement.LISTENTRY, XhtmlElement.LI);
        conversionMap.put(DrmlElement.SUPERSCRIPT, XhtmlElement.SUP);
        conversionMap.put(DrmlElement.SUBSCRIPT, XhtmlElement.SUB);
        conversionMap.put(DrmlElement.ATTACHMENT, XhtmlElement.IMG);
        // emphasis is rendered as italic text
        conversionMap.put(DrmlElement.EMPHASIS, XhtmlElement.I);
    }

    public DrmlToXhtmlDecoder(XMLStreamWriter outputXhtmlWriter, DrmlToXhtmlContext conversionContext)
    {
        xhtmlWriter = outputXhtmlWriter;
        this.conversionContext = conversionContext;
    }

    /**
     * Decodes the given stream of DRML.
     *
     * @param inputDrmlStream the stream to decode.
     * @throws InternalException   if there was a problem encoding the output.
     */
    @Override
    public void decode(XMLStreamReader inputDrmlStream)
    {
        // decode declares no checked exception, so the StAX exception is rewrapped in
        // InternalException, which must therefore be unchecked.
        try
        {
            transform(inputDrmlStream);
        }
        catch (XMLStreamException xse)
        {
            throw new InternalException(xse);
        }
    }

    /**
     * For each starting tag in the DRML encountered in the input a corresponding Xhtml tag is added to the
     * XhtmlStreamWriter.
     */
    private void transform(XMLStreamReader inputDrmlStream) throws XMLStreamException
    {
        int event;
        // Counts start elements minus end elements even when markup is suppressed, so the balance
        // check after the loop still applies.
        int elementNestingDepth = 0;
        // Reset for each document, so whitespace at the end of a previous decode cannot turn the
        // first space into &nbsp;.
        prevChar = '\0';

        while ((event = inputDrmlStream.next()) != XMLStreamConstants.END_DOCUMENT)
        {
            switch (event)
            {
                case XMLStreamConstants.START_ELEMENT:
                    elementNestingDepth++;
                    // With all markup suppressed no tags are written at all, but text events still
                    // go through writeText.
                    if (conversionContext.isSuppressAllMarkup())
                    {
                        break;
                    }
                    // transform DRML to Xhtml
                    String drmlElemTag = inputDrmlStream.getLocalName();
                    DrmlElement drmlElem = DrmlElement.fromString(drmlElemTag);

                    switch (drmlElem)
                    {
                        case UNRECOGNISED:
                            // unexpected tag: logged and skipped
                            LogSystem.info(getClass(), "Unrecognised tag in DRML {0}", drmlElemTag);
                            // With assertions enabled this fails; otherwise the tag is dropped and
                            // its child text is still written.
                            assert false : "unrecognised tag: " + drmlElemTag;
                            break;

                        case LINEBREAK:
                            // written as an empty element; the matching end tag is skipped
                            xhtmlWriter.writeEmptyElement(XhtmlElement.BR.toString());
                            break;

                        case ATTACHMENT:
                            // mapping to IMG is done within writeAttachment because it is more complex than simple copying
                            writeAttachment(inputDrmlStream);
                            break;

                        // The wrapper emits no tag, so its children are written without an
                        // enclosing element.
                        case INTERNAL_DRML_WRAPPER:
                            break;

                        default: // handles simple mappings.
                            // Every element that reaches this branch must have a conversionMap
                            // entry, otherwise xhtmlElem is null.
                            XhtmlElement xhtmlElem = conversionMap.get(drmlElem);
                            assert xhtmlElem != null : "DRML element has no mapping: " + drmlElem;
                            xhtmlWriter.writeStartElement(xhtmlElem.toString());
                            break;
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    elementNestingDepth--;
                    if (conversionContext.isSuppressAllMarkup())
                    {
                        break;
                    }
                    // transform DRML to Xhtml
                    drmlElem = DrmlElement.fromString(inputDrmlStream.getLocalName());
                    // These four cases must match the start-element cases that leave no element
                    // open on the writer; closing for any of them would close the wrong XHTML tag.
                    switch (drmlElem)
                    {
                        case UNRECOGNISED:
                        case LINEBREAK:
                        case ATTACHMENT:
                        case INTERNAL_DRML_WRAPPER:
                            break;
                        default:
                            xhtmlWriter.writeEndElement();
                    }
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    writeText(xhtmlWriter, inputDrmlStream);
                    break;

                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                case XMLStreamConstants.COMMENT:
                case XMLStreamConstants.START_DOCUMENT:
                case XMLStreamConstants.ENTITY_REFERENCE:
                case XMLStreamConstants.ATTRIBUTE:
                case XMLStreamConstants.DTD:
                // CDATA and entity-reference events are dropped along with the rest, so text the
                // reader reports in those forms does not reach the output.
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.NAMESPACE:
                case XMLStreamConstants.NOTATION_DECLARATION:
                case XMLStreamConstants.ENTITY_DECLARATION:
                    // ignore
                    break;

                default:
                    LogSystem.error(getClass(), "Unknown Event Type: {0}", event);
                    assert false : event;
            }

        }
        assert elementNestingDepth == 0 : "unbalanced DRML:" + elementNestingDepth;
    }

    /**
     * Writes text from the reader, handling whitespace by replacing TABs by 4 nbsps and handling multiple spaces,
     * and changing line breaks into BRs unless all markup is suppressed.
     *
     * @param writer the XMLStreamWriter to write to
     * @param reader the XMLStreamReader to read from
     * @throws XMLStreamException on reader or writer failure
     */

    private void writeText(XMLStreamWriter writer, XMLStreamReader reader) throws XMLStreamException
    {
        assert reader.getEventType() == XMLStreamConstants.CHARACTERS ||
                reader.getEventType() == XMLStreamConstants.SPACE : "Invalid event for reading text";

        // The reader may reuse this array on the next event, so only the range from textStart for
        // getTextLength characters is read, and only before next() is called.
        char[] buffer = reader.getTextCharacters();
        final int textStart = reader.getTextStart();
        final int textEnd = textStart + reader.getTextLength();
        // blockStart marks the first character not yet written. Plain characters accumulate and
        // are flushed in one writeCharacters call when a special character or the end of the text
        // is reached.
        int blockStart = textStart;

        for (int curIndex = textStart; curIndex < textEnd; curIndex++)
        {
            char curChar = buffer[curIndex];
            switch (curChar)
            {
                // A tab becomes four &nbsp; entity references, even when markup is suppressed.
                case '\t':
                    writeBlock(writer, buffer, blockStart, curIndex);
                    writer.writeEntityRef("nbsp");
                    writer.writeEntityRef("nbsp");
                    writer.writeEntityRef("nbsp");
                    writer.writeEntityRef("nbsp");
                    blockStart = curIndex + 1;
                    break;

                // After a \r the BR was already written, so \n adds none; it stays in the pending
                // block and is written as text. For example a\r\nb gives a, <br/>, then \nb. A
                // lone \n gives one BR. With markup suppressed, line breaks pass through as text.
                case '\n':
                    // need to handle different platform line terminators
                    if (prevChar != '\r' && !conversionContext.isSuppressAllMarkup())
                    {
                        writeBlock(writer, buffer, blockStart, curIndex);
                        writer.writeEmptyElement(XhtmlElement.BR.toString());
                        blockStart = curIndex + 1;
                    }
                    break;

                // Any \r, alone or starting a \r\n pair, produces a BR and is not itself written.
                case '\r':
                    if (!conversionContext.isSuppressAllMarkup())
                    {
                        writeBlock(writer, buffer, blockStart, curIndex);
                        writer.writeEmptyElement(XhtmlElement.BR.toString());
                        blockStart = curIndex + 1;
                    }
                    break;

                case ' ':
                    // Xhtml collapses repeated spaces, which destroys the DRML. So insert a &nbsp; for successive spaces.
                    if (Character.isWhitespace(prevChar))
                    {
                        // A space after any whitespace, including a tab or a line break, becomes
                        // &nbsp;. For example, "a  b" flushes "a ", writes &nbsp; for the second
                        // space, then writes b; the first space of a run stays literal.
                        writeBlock(writer, buffer, blockStart, curIndex);
                        writer.writeEntityRef("nbsp");
                        blockStart = curIndex + 1;
                    }
                    break;
            }
            // Updated for every character, so prevChar also sees whitespace from earlier text
            // events or from before intervening tags.
            prevChar = curChar;
        }
        // Flushes whatever remains after the last special character.
        writeBlock(writer, buffer, blockStart, textEnd);
    }

    private void writeBlock(XMLStreamWriter writer, char[] buffer, int start, int end) throws XMLStreamException
    {
        // An empty range occurs when the text ends with a special character or has two in a row;
        // skipping it avoids zero-length writes.
        if (start == end)
        {
            return;
        }
        assert end > start : "illegal start and end for text block";
        writer.writeCharacters(buffer, start, end - start);
    }

    private void writeAttachment(XMLStreamReader inputDrmlStream) throws XMLStreamException
    {
        // Nothing is written here, and END_ELEMENT writes nothing for ATTACHMENT either, so the
        // output stays balanced.
        if (conversionContext.isSuppressAttachments())
        {
            return;
        }

        final String ref = inputDrmlStream.getAttributeValue(null, DrmlAttribute.REFERENCE.toString());
        String type = inputDrmlStream.getAttributeValue(null, DrmlAttribute.TYPE.toString());
        String stateVerifier = inputDrmlStream.getAttributeValue(null, DrmlAttribute.STATEVERIFIER.toString());
        // All three attributes must be present; otherwise the attachment is logged and produces no
        // output, or fails the assertion when assertions are enabled.
        if (ref == null || type == null || stateVerifier == null)
        {
            LogSystem.info(getClass(), "Ignoring DRML Attachment - missing attribute: {0}, {1}, {2}", ref, type, stateVerifier);
            assert false : "Missing attribute in DRML attribute";
        }
        else
        {
            // Example: context path /app, attachment path /att, variant thumb, object 42, ref r1
            // and verifier s9 give /app/att?variant=thumb&obj=42&ref=r1&sv=s9.
            final StringBuilder imageUrl = new StringBuilder();
            imageUrl.append(conversionContext.getAttachmentApplicationContextPath());
            imageUrl.append(conversionContext.getAttachmentPath());
            imageUrl.append('?');
            imageUrl.append(XhtmlQueryParameter.VARIANT).append('=').append(conversionContext.getAttachmentVariant());
            imageUrl.append('&');
            imageUrl.append(XhtmlQueryParameter.OBJECTGUID).append('=').append(conversionContext.getCurrentObject());
            imageUrl.append('&');
            imageUrl.append(XhtmlQueryParameter.REFERENCE).append('=').append(ref);
            imageUrl.append('&');
            imageUrl.append(XhtmlQueryParameter.STATEVERIFIER).append('=').append(stateVerifier);
            // Start and end are both written here rather than on the element events, so the img is
            // closed before any child events of the attachment arrive.
            xhtmlWriter.writeStartElement(XhtmlElement.IMG.toString());
            xhtmlWriter.writeAttribute(XhtmlAttribute.SRC.toString(), imageUrl.toString());
            xhtmlWriter.writeEndElement();
        }
    }
}
