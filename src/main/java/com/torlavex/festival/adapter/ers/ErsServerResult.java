package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.staxmate.SMInputFactory;
import org.codehaus.staxmate.in.SMEvent;
import org.codehaus.staxmate.in.SMFilterFactory;
import org.codehaus.staxmate.in.SMInputCursor;

/**
 *  The parsed result of an ER Server response.
 */
class ErsServerResult implements ErsConstants
{
    /**
     * Set once in setupIterator, after the parse succeeds.
     */
    private Status status;

    public enum Status
    {
        /** Command response was successful and contained a 'DATASET' from which contents may be extracted */
        DATASET,
        /**
         *  The ER Server returned a status other than success.
         */
        FAILURE,
        /** The ER Server returned a success status without data. */
        EMPTY_SUCCESS,
        /** Any other payload element. */
        OTHER
    }

    /** The resultIterator contains an XMLStreamReader positioned after completion of processing. */
    private XmlResultIterator resultIterator = null;

    private ErsServerStatus serverStatus = null;

    /**
     * Kept so toString() and the unsupported-operation check can see the raw response.
     */
    private String serverResultString = "";

    /**
     *  Constructor
     */
    ErsServerResult(final String objectString)
    {
        try
        {
            // Stored before parsing so the catch block can test the raw text when parsing fails.
            this.serverResultString = objectString;
            StringReader objectStringReader = new StringReader(objectString);
            setupIterator(objectStringReader);
        }
        catch (Exception e)
        {
            // unsupported transactions result in a special error that needs to be detected.
            if (serverResultString.startsWith("Unrecognized message: "))
            {
                throw new AdapterException(AdapterException.Reason.UNSUPPORTED_SERVER_OPERATION, serverResultString);
            }

            // some unhandled exception occurred
            throw (new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e));
        }
    }

    /**
     *  Called during garbage collection
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        try
        {
            // close() does nothing, so finalization has no effect; the catch keeps finalize from
            // throwing.
            close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     *  Does nothing; there are no resources to release.
     */
    public void close()
    {
    }

        /**
     *  Returns a value indicating whether or not the result object is open
     *
     *  @return <code>true</code> if the system is open.
     *          <code>false</code> if the system is closed.
     */
    public boolean isOpen()
    {
        // True after a successful construction, since a failed parse throws out of the
        // constructor.
        return resultIterator != null;
    }

    public Status getStatus()
    {
        return status;
    }

    public boolean isFailure()
    {
        return getStatus() == Status.FAILURE;
    }

    public XmlResultIterator getIterator()
    {
        return resultIterator;
    }

    /**
     * Create a child iterator based on the node currently pointed to
     *
     * @return the iterator
     */
    public XmlResultIterator getChildIterator()
    {
        // Throws NullPointerException if resultIterator is null.
        return resultIterator.getChildIterator();
    }

    public ErsServerStatus getServerStatus()
    {
        return serverStatus;
    }

    public void assertElement(Element element)
    {
        if (element == null)
        {
            return;
        }
        resultIterator.assertElement(element);
    }

    /**
     *  Move to the 'first' child of the current Element
     */
    public void gotoChildren ()
    {
        // Replaces the stored iterator, so later getIterator and getChildIterator calls work one
        // level deeper.
        resultIterator = resultIterator.getChildIterator();
    }

    /**
     * @param stream the input stream giving the server result
     */
    private void setupIterator(final StringReader stream)
    {
        SMInputCursor tmpResultSetIterator; // dataset iterator tmp
        SMInputCursor resultSetIterator; // after dataset, always iterator over data children
        Status status;

        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            XMLStreamReader parser = factory.createXMLStreamReader(stream);

            // The element-only filter skips text and whitespace, so getNext returns only element
            // events.
            SMInputCursor drxCursor = SMInputFactory.hierarchicCursor(parser, SMFilterFactory.getElementOnlyFilter());

            // first child should be <drx>.
            assertNextElement(drxCursor, Element.DRX) ;

            // next should be a result and have a child.
            tmpResultSetIterator = drxCursor.childElementCursor();

            assertNextElement (tmpResultSetIterator, Element.RESULT_SET);

            // now should have a child, either a data set or status.

            tmpResultSetIterator = tmpResultSetIterator.childElementCursor();
            // The result set must have at least one child element; an empty result set is
            // rejected.
            if (tmpResultSetIterator.getNext() != SMEvent.START_ELEMENT)
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }

            // we're primed to go over the data.
            resultSetIterator = tmpResultSetIterator;

            // see if we have a data set or server status.
            Element payloadElement = Element.getElement(tmpResultSetIterator.getLocalName());
            // A tag name the Element enum does not know gives null and is rejected; a known but
            // unexpected tag becomes OTHER below.
            if (payloadElement == null)
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }

            if (payloadElement == Element.DATA_SET)
            {
                status = Status.DATASET;
            }
            else if (payloadElement == Element.STATUS)
            {
                // Because the status element is a termination element, we only need to determine here if a success was returned.
                String theStatus = tmpResultSetIterator.getStreamReader().getAttributeValue("", Attribute.STATUS.getXmlTag());
                // Only the exact, case-sensitive value "Success" counts as success; a missing
                // attribute counts as failure.
                if (theStatus != null && theStatus.equals("Success"))
                {
                    status = Status.EMPTY_SUCCESS;
                }
                else
                {
                    status = Status.FAILURE;
                }
            }
            else
            {
                status = Status.OTHER;
            }
        }
        catch (XMLStreamException ex)
        {
            throw (new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, ex));
        }

        this.resultIterator = new XmlResultIterator(resultSetIterator);

        this.status = status;
        // Server status is parsed for both successful and failed status elements, so
        // getServerStatus is null only for non-status payloads.
        if (Element.getElement(resultIterator.getElementName()) == Element.STATUS)
        {
            serverStatus = ErsServerStatus.create(resultIterator);
        }
    }

    private static void assertNextElement(SMInputCursor cursor, Element element) throws XMLStreamException
    {
        SMEvent tmpEvent = cursor.getNext();
        if (tmpEvent != SMEvent.START_ELEMENT)
        {
            throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
        }
        String localName = cursor.getLocalName();
        // Compares against element.toString(), not getXmlTag, so the enum's toString must return
        // the tag name.
        if (!localName.equals(element.toString()))
        {
            throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT, element, localName);
        }
    }

    @Override
    public String toString()
    {
        return serverResultString;
    }

}
