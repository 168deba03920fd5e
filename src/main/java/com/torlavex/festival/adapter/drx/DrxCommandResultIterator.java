package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * This special XmlResultIterator is a Drx specific layer around an <code>
 *  XmlResultIterator</code>
 * It jumps to the next result-set when calling <code>getNext()</code>
 */
public class DrxCommandResultIterator extends XmlResultIterator implements DrxConstants {

    /**
     * Held at -1 whenever the iterator is past the last element.
     */
    private int currentCorrelationId = -1;

    /**
     * Creates an iterator which only jumps between result-sets
     *
     * @param result The wrapped result
     */
    public DrxCommandResultIterator(DrxServerResult result) {
        // The wrapped iterator must start on a result-set element; the first id is cached straight
        // away.
        super(setupIterator(result));
        cacheCurrentCorrelationId();
    }

    /**
     * This override jumps to the next result-set rather than
     * a child part
     */
    @Override
    public void getNext() {
        super.getNext();

        // Siblings that are not result sets are skipped, so the iterator rests only on a result
        // set or at the end.
        while (hasElement() && Element.RESULT_SET != Element.getElement(getElementName())) {
            super.getNext();
        }
        // Re-cached after every move so getCorrelationId always matches the current position.
        cacheCurrentCorrelationId();
    }

    /**
     * Get the cross index id (corresponding to the request id for the
     * result-set at the present position)
     *
     * @return Cross index
     */
    public int getCorrelationId() {
        return currentCorrelationId;
    }

    private void cacheCurrentCorrelationId() {
        if (hasElement()) {
            currentCorrelationId = getAttributeInt(Attribute.ID);
        } else {
            currentCorrelationId = -1;
        }
    }

    /**
     * Get the actual data set iterator from a result-set
     *
     * @return Iterator over the children of the data-set
     */
    public XmlResultIterator getDataSetIterator() {
        // Locate the data-set
        XmlResultIterator individualDataSetIterator = getChildIterator();
        // The first data-set child wins; if there is none, the response is rejected as unexpected.
        while (individualDataSetIterator.hasElement()) {
            if (Element.DATA_SET == Element.getElement(individualDataSetIterator.getElementName())) {
                return individualDataSetIterator.getChildIterator();
            }
            individualDataSetIterator.getNext();
        }
        // unable to locate DATA-SET element
        throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE, new Object[0]);
    }

    /**
     * Static utility function for making sure that the <code>XmlResultIterator
     * </code> is positioned to iterate result-sets
     *
     * @param result The Drx result to wrap
     * @return The wrapped result which maybe used in super() calls upon object
     * construction.
     */
    private static XmlResultIterator setupIterator(DrxServerResult result) {
        XmlResultIterator cmdIterator = result.getIterator();
        // Make sure the iterator is on a result-set element
        cmdIterator.assertElement(Element.RESULT_SET);
        return cmdIterator;
    }
}
