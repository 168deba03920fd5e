/*
 * Wraps the response of an HTTP POST and parses its body as a stream of elements. The constructor
 * checks that the body starts with a DRX element containing a RESULT_SET. It then classifies the
 * first child of the result set as data set, empty success, failure or other, and places an
 * XmlResultIterator on that child. When that child is a STATUS element, its attributes are also
 * read into a DrxServerStatus. Callers read through getIterator or gotoChildren and call close to
 * release the connection, which also makes isOpen false.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.methods.PostMethod;
import org.codehaus.staxmate.SMInputFactory;
import org.codehaus.staxmate.in.SMEvent;
import org.codehaus.staxmate.in.SMFilterFactory;
import org.codehaus.staxmate.in.SMInputCursor;

class DrxServerResult implements DrxConstants {

	/**
	 * Set once by setupIterator from the first element inside the result set.
	 */
	public enum Status {  DATASET, FAILURE, EMPTY_SUCCESS, OTHER };	

	private XmlResultIterator resultIterator;
	private DrxServerStatus serverStatus;
	/**
	 * Non-null until close runs; close uses it to tell whether the connection is still held.
	 */
	private PostMethod postMethod;
	private Status status;


	/**
	 * Parsing starts at once, so an unexpected body makes the constructor throw. An IOException
	 * while getting the body stream becomes an InternalException.
	 */
	DrxServerResult(PostMethod postMethod) {
		resultIterator = null;
		serverStatus = null;
		this.postMethod = postMethod;
		try {
			setupIterator(postMethod.getResponseBodyAsStream());
		} catch(IOException e) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}

	/**
	 * Releases the connection if the object is collected without close; any exception is swallowed
	 * because nothing can act on it during collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} catch(Exception e) {
			; // ignore stuff in GC
		}
	}

	/**
	 * A second call does nothing because postMethod is nulled on the first. status is kept, so
	 * getStatus still answers after close.
	 */
	public void close() {
		if(postMethod != null) {
			postMethod.releaseConnection();
			resultIterator = null;
			serverStatus = null;
			postMethod = null;
		}
	}

	public boolean isOpen() {
		return resultIterator != null;
	}


	public Status getStatus() {
		return status;
	}

	public boolean isFailure() {
		return getStatus() == Status.FAILURE;
	}

	public XmlResultIterator getIterator() {
		return resultIterator;
	}

	/**
	 * Unlike gotoChildren, this leaves the stored iterator where it is.
	 */
	public XmlResultIterator getChildIterator() {
		return resultIterator.getChildIterator();
	}

	public DrxServerStatus getServerStatus() {
		return serverStatus;
	}

	public void assertElement(Element element) {
		if(element == null) return; // ignore it if asserting null
		resultIterator.assertElement(element);
	}

	/**
	 * Replaces the stored iterator with its child iterator, so later getIterator and assertElement
	 * calls work one level down and the parent position is not kept.
	 */
	public void gotoChildren() {
		resultIterator = resultIterator.getChildIterator();
	}


	//
	// Private stuff
	//

	private void setupIterator(InputStream stream) {
		// Expects the shape DRX, then RESULT_SET, then a payload, and sees only elements because
		// of the element-only filter. DATA_SET gives DATASET, and any other known element gives
		// OTHER. STATUS gives EMPTY_SUCCESS only when its status attribute is exactly "Success",
		// and FAILURE otherwise, including when the attribute is absent. An unknown payload name
		// throws.
		Status iteratorStatus;
		String theStatus;
		SMInputCursor iterator;
		SMInputCursor resultCursor;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// the server response needs no DTD or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader parser = factory.createXMLStreamReader(stream);
			iterator = SMInputFactory.hierarchicCursor(parser, SMFilterFactory.getElementOnlyFilter());
			assertNextElement(iterator, Element.DRX);
			iterator = iterator.childElementCursor();
			assertNextElement(iterator, Element.RESULT_SET);
			iterator = iterator.childElementCursor();
			// An empty result set throws, since no payload element follows.
			if(iterator.getNext() != SMEvent.START_ELEMENT) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
			resultCursor = iterator;
			Element payloadElement = Element.getElement(iterator.getLocalName());
			if(payloadElement == null) {
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			} else if (payloadElement == Element.DATA_SET) {
				iteratorStatus = Status.DATASET;
			} else if(payloadElement == Element.STATUS) {
				theStatus = iterator.getStreamReader().getAttributeValue("", Attribute.STATUS.getXmlTag());
				if(theStatus != null && theStatus.equals("Success")) {
					iteratorStatus = Status.EMPTY_SUCCESS;
				} else {
					iteratorStatus = Status.FAILURE;
				}
			} else {
				iteratorStatus = Status.OTHER;
			}
		} catch(XMLStreamException ex) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, ex);
		}
		// The iterator starts on the payload element itself; callers use getChildIterator or
		// gotoChildren to read inside it.
		resultIterator = new XmlResultIterator(resultCursor);
		status = iteratorStatus;
		// serverStatus is filled for STATUS payloads whether they succeeded or failed; for other
		// payloads it stays null.
		if(Element.getElement(resultIterator.getElementName()) == Element.STATUS) {
			serverStatus = DrxServerStatus.create(resultIterator);
		}
	}

	/**
	 * Moves the cursor to its next element and requires a start tag with the given local name. The
	 * name is compared with element.toString(), so the check depends on Element rendering as its
	 * XML name.
	 */
	private static void assertNextElement(SMInputCursor iterator, Element element) throws XMLStreamException {
		if(iterator.getNext() != SMEvent.START_ELEMENT) {
			throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
		}
		String localName = iterator.getLocalName();
		if(!localName.equals(element.toString())) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT, element, localName);
		}
	}
}
