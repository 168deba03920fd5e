package com.torlavex.festival.rest.abdera.composer.exceptions;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rest.exceptions.GeneralRestException;
import com.torlavex.festival.rest.exceptions.MultiRestException;
import com.torlavex.festival.rest.exceptions.RestException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.ResponseContext;
import org.apache.abdera.protocol.server.context.AbstractResponseContext;
import org.apache.abdera.protocol.server.context.StreamWriterResponseContext;
import org.apache.abdera.writer.StreamWriter;

/**
 * Utility for creating failure responses from the various kinds of 
 * failure object passed to the response builder.
 * 
 */
abstract public class ExceptionResponseBuilder
{	
	// Element names in the composer rest response namespace
	final protected static QName XML_ERRORS_ELEMNAME = new QName("http://www.torlavex.com/festival/1.0", "RestErrors");
	/**
	 * One RestError element is written per exception, either alone or nested inside RestErrors
	 * when there are several.
	 */
	final protected static QName XML_ELEMNAME = new QName("http://www.torlavex.com/festival/1.0", "RestError");
	final protected static QName XML_CODE_ELEMNAME = new QName("http://www.torlavex.com/festival/1.0", "code");
	final protected static QName XML_MESSAGE_ELEMNAME = new QName("http://www.torlavex.com/festival/1.0", "message");
	final protected static QName XML_PARAMS_ELEMENAME = new QName("http://www.torlavex.com/festival/1.0", "parameters");
	final protected static QName XML_PARAM_ELEMENAME = new QName("http://www.torlavex.com/festival/1.0", "parameter");
	final protected static String XML_NAME_ATTRNAME = "name";
	final protected static String XML_VALUE_ATTRNAME = "value";

	/**
	 * Create a failure response from a RestException, note
	 * other kinds of Throwables should be wrapped in a GeneralRestException
	 * unless they are already RestExceptions.
	 * 
	 * @param request The request context, used by Abdera to create the response.
	 * @param re The RestException, wrapping the reason for failure.
	 * @return A ResponseContext from the Abdera framework, describing the failure response.
	 */
	static public ResponseContext createRestFailureResponse(RequestContext request, final RestException re)
	{
		// Kept as a public entry point so callers that already hold a RestException avoid the
		// extra wrapping done for unknown failures.
		return createRestErrorResponse(request, re);
	}
	
	/**
	 * Create a failure response from an arbitrary Throwable, by wrapping
	 * it in a GeneralRestException.
	 * 
	 * @param request The request context, used by Abdera to create the response.
	 * @param throwable The reason for failure.
	 * @return A ResponseContext from the Abdera framework, describing the failure response.
	 */
	static public ResponseContext createUnknownFailureResponse(RequestContext request, final Throwable throwable)
	{
		// The original throwable is printed here because the wrapper's code and message may not
		// show its details.
		throwable.printStackTrace();
		// Any throwable is mapped to the general RE0 code so the response always carries a code
		// string and an HTTP status.
		GeneralRestException generalException = new GeneralRestException(GeneralRestException.Code.RE0, throwable);
		return createRestErrorResponse(request, generalException);
	}

	/**
	 * Create a failure response from a RestException.
	 * 
	 * @param request The request context, used by Abdera to create the response.
	 * @param re The RestException, wrapping the reason for failure.
	 * @return A ResponseContext from the Abdera framework, describing the failure response.
	 */
	static private ResponseContext createRestErrorResponse(RequestContext request, final RestException re)
	{
		LogSystem.error(ExceptionResponseBuilder.class, "REST Response Error {0}", re);

		// The body is written lazily when Abdera serialises the response, so the exception is
		// captured as final and read at that time.
		AbstractResponseContext response = new StreamWriterResponseContext(request.getAbdera())
		{
			protected void writeTo(StreamWriter sw)
				throws IOException
			{
				sw.startDocument();
				// A single error has no RestErrors wrapper, so the document root is the RestError
				// element itself.
				writeErrorToStream(sw, re);
				sw.endDocument();
			}
		};

		// The status and status text come from the exception, so its message appears both in the
		// status line and in the body.
		response.setStatus(re.getHttpStatusCode());
		response.setStatusText(re.getMessage());
	
		return response;
	}

	/**
	 * Create a failure response listing every exception enclosed in a MultiRestException.
	 * 
	 * @param request The request context, used by Abdera to create the response.
	 * @param mre The MultiRestException, holding the reasons for failure.
	 * @return A ResponseContext from the Abdera framework, describing the failure response.
	 */
	static public ResponseContext createMultiRestErrorResponse(RequestContext request, final MultiRestException mre)
	{
		// The enclosed exceptions are not passed to the log here; each one is only written into
		// the body.
		LogSystem.error(ExceptionResponseBuilder.class, "Multiple REST Response Errors ");

		AbstractResponseContext response = new StreamWriterResponseContext(request.getAbdera())
		{
			protected void writeTo(StreamWriter sw)
				throws IOException
			{
				// RestErrors is the root element, so the document stays well formed however many
				// errors follow; with no enclosed exceptions it is empty.
				sw.startDocument().startElement(XML_ERRORS_ELEMNAME);
				Iterator<RestException> restErrors = mre.getEnclosedExceptions().iterator();
				while(restErrors.hasNext())
				{
					RestException re = restErrors.next();
					writeErrorToStream(sw, re);
				}
				sw.endElement();
				sw.endDocument();
			}
		};

		// The combined response always uses 500, whatever statuses the enclosed exceptions would
		// give on their own.
		response.setStatus(500);
		response.setStatusText("Multiple Errors");
		
		return response;
	}

	/**
	 * Create a REST error block
	 * 
	 * @param sw The stream to write to
	 * @param re The exception to format
	 */
	private static void writeErrorToStream(StreamWriter sw, final RestException re)
	{
		// Code and message are always written; only the parameters block is optional.
		sw.startElement(XML_ELEMNAME)
		  .startElement(XML_CODE_ELEMNAME).writeElementText(re.getCodeString()).endElement()
		  .startElement(XML_MESSAGE_ELEMNAME).writeElementText(re.getMessage()).endElement();
		
		// A null parameter map leaves out the parameters element entirely, while an empty map
		// writes an empty one.
		if(null != re.getParameters())
		{
			sw.startElement(XML_PARAMS_ELEMENAME);
			Iterator<Map.Entry<String, String>> parameterEntries = re.getParameters().entrySet().iterator();
			while(parameterEntries.hasNext())
			{
				Map.Entry<String, String> parameter = parameterEntries.next();
				sw.startElement(XML_PARAM_ELEMENAME)
				  .writeAttribute(XML_NAME_ATTRNAME, parameter.getKey())
				  .writeAttribute(XML_VALUE_ATTRNAME, parameter.getValue())
				  .endElement();
			}
			sw.endElement();
		}
		
		// Closes RestError; callers depend on each call leaving the element nesting balanced.
		sw.endElement();
	}
}
