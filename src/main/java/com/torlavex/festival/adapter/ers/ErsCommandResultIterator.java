package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * This class encapsulates the logic used to step through the various commands
 * returned from the ERS
 */
public class ErsCommandResultIterator extends XmlResultIterator {

	/**
	 * -1 means no current command result. It is refreshed after every move.
	 */
	private int currentCorrelationId = -1;

   /**
    * 
    * @param result
    * 		The result of the ERS command execution
    */
	public ErsCommandResultIterator(ErsServerResult result) {
		// setupIterator asserts the first element is a RESULT_SET, so the constructor needs no
		// skipping before reading the id.
		super(setupIterator(result));
		cacheCurrentCorrelationId();
	}

	/**
	 * Moves the iterator to the next command result in the response from the ERS
	 */
	@Override
	public void getNext() {
		super.getNext();

		// Siblings that are not RESULT_SET elements are stepped over, so the iterator only ever
		// rests on command results or the end.
		while (hasElement() && ErsConstants.Element.RESULT_SET != ErsConstants.Element.getElement(getElementName())) {
			super.getNext();
		}
		// Must run after the skip loop, so the id belongs to the result actually reached.
		cacheCurrentCorrelationId();
    }

	/**
	 * Returns the correlation Id assocaited with the current command result
	 * 
	 * @return
	 * 		the correlation Id, or -1 if there is no current command result
	 */
    public int getCorrelationId(){
    	return currentCorrelationId;
    }

    /**
     * Caches the correlation Id of the current command result
     */
    private void cacheCurrentCorrelationId(){
    	if(hasElement()){
    		// Each RESULT_SET is expected to carry an ID attribute read as an int.
    		currentCorrelationId = getAttributeInt(ErsConstants.Attribute.ID);
    	}else{
    		currentCorrelationId = -1;
    	}
    }

    /**
     * Returns an iterator for the current data set stored in the command result.
     * In some cases, this may be the data for a single object in other cases
     * it will be a collection of objects.
     *
     * @return the data set for the current command result
     *
     * @throws AdapterException
     * 		If no data set exists for the current command
     */
    public XmlResultIterator getDataSetIterator() {
        // Only the first DATA_SET child is used. Its children are returned, not the DATA_SET
        // element itself.
        XmlResultIterator individualDataSetIterator = getChildIterator();

        while (individualDataSetIterator.hasElement()) {
            if (ErsConstants.Element.getElement(individualDataSetIterator.getElementName()) == ErsConstants.Element.DATA_SET) {
                return individualDataSetIterator.getChildIterator();
            }
            individualDataSetIterator.getNext();
        }
        // no data set found in the command result, treat as an unexpected response
        throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
    }

    /**
     * Wrapper used to initialize the iterator
     *
     * @param result
     * 		The result on which to base the iterator
     *
     * @return
     * 		An iterator to the result starting point
     */
    private static XmlResultIterator setupIterator(ErsServerResult result) {
        XmlResultIterator cmdIterator = result.getIterator();
        cmdIterator.assertElement(ErsConstants.Element.RESULT_SET);
        return cmdIterator;
    }
}
