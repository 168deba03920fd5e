package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.staxmate.SMInputFactory;
import org.codehaus.staxmate.in.SMFilterFactory;
import org.codehaus.staxmate.in.SMInputCursor;

/**
 * Parses a discussions command reply. An Error element is kept as error text and code for the
 * caller, whereas a DRX element raises a ServerException from the constructor.
 */
public class ErsDiscussionsServerResult {

	private XmlResultIterator resultIterator = null;

	private boolean errorResponse = false;
	private String errorString = ""; //$NON-NLS-1$
	private String errorCode = ""; //$NON-NLS-1$

	private enum CommandErrorElements {
		/** Error element */
		Error,
		DRX
	};

	/**
	 * A constructor that takes a String containing XML object and established
	 * an iterator to that object. An Error response is recorded, and a
	 * ServerException is thrown for a DRX response.
	 * 
	 * @param objectString
	 *            Incoming XML string.
	 */
	ErsDiscussionsServerResult(String objectString) {
		try {
			StringReader objectStringReader = new StringReader(objectString);
			setupIterator(objectStringReader);

			//After setup, the iterator is thrown on the wrapper element
			//Get the child iterator to be thrown on the inner element
			resultIterator = resultIterator.getChildIterator();

			// The first child of Error holds the message text and the next sibling holds the code;
			// when no Error element appears both stay as empty strings.
			if (CommandErrorElements.Error.name().equals(resultIterator.getElementName())) {
				errorResponse = true;

				XmlResultIterator errorIterator = resultIterator.getChildIterator();
				errorString = errorIterator.getDescendentText();

				errorIterator.getNext();
				errorCode = errorIterator.getDescendentText();
			}
			if (CommandErrorElements.DRX.name().equals(resultIterator.getElementName())) {
				//Get the child iterator to be thrown on the inner element
				resultIterator = resultIterator.getChildIterator();
				resultIterator = resultIterator.getChildIterator();

				ServerStatus serverStatus = ErsServerStatus.create(resultIterator);
				throw new ServerException(serverStatus);
			}
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}

	private void setupIterator(StringReader stream) {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities and DTDs are turned off, so a reply can never pull in outside
			// content during parsing.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader parser = factory.createXMLStreamReader(stream);
			// The element-only filter makes the cursor skip text and comments, so navigation
			// counts elements alone.
			SMInputCursor iterator = SMInputFactory.hierarchicCursor(
					parser,
					SMFilterFactory.getElementOnlyFilter());

			setResultIterator(new XmlResultIterator(iterator));
		} catch (XMLStreamException ex) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, ex);
		}
	}

	public void close() {
	}

	/**
	 * Get a child iterator of this result iterator.
	 * 
	 * @return The child iterator.
	 */
	public XmlResultIterator getChildIterator() {
		return getResultIterator().getChildIterator();
	}

	public void setResultIterator(XmlResultIterator resultIterator) {
		this.resultIterator = resultIterator;
	}

	public XmlResultIterator getResultIterator() {
		return resultIterator;
	}

	public boolean isErrorResponse() {
		return errorResponse;
	}

	public String getErrorString() {
		return errorString;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
