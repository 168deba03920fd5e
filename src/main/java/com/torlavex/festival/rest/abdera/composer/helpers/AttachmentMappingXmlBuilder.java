package com.torlavex.festival.rest.abdera.composer.helpers;

import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.rest.result.DocumentMappingResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.protocol.server.RequestContext;

/**
 * Utility class to format the REST form of the attachment map.
 * 
 */
abstract public class AttachmentMappingXmlBuilder
{
	/**
	 * Tag and attribute names for the attachment map; toString returns the tag so a constant can
	 * be used where a string is expected.
	 */
	private enum AttachMapConstant
	{
		ATTACHMENTMAP("AttachmentMap"),
		ATTACHMENTENTRY("AttachmentEntry"),
		DOORSATTR("doors"),
		COMPOSERATTR("composer");
		
		private String xmlTag;
		
		AttachMapConstant(String xmlTag)
		{
			this.xmlTag = xmlTag;
		}
		
		public String getXmlTag()
		{
			return xmlTag;
		}
		
		@Override
		public String toString() 
		{
			return xmlTag;
		}
	}
	
	/**
	 * Generates a REST form of an attachment map using the document mapping result.
	 * 
	 * @param mapping The DocumentMappingResult to use
	 * @param attachmentCollectionName The attachment collection to use it for.
	 * @param request The request context, used in url generation
	 * @return The stream containing the attachment-map xml
	 * 
	 * @throws XMLStreamException Stream Exceptions
	 */
	static public InputStream build(DocumentMappingResult mapping, String attachmentCollectionName, RequestContext request)
	    throws XMLStreamException
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
		XMLStreamWriter outputWriter = outputFactory.createXMLStreamWriter(outStream);
		
		// The root element is always written, so a null mapping still gives an empty AttachmentMap
		// document.
		outputWriter.writeStartElement(AttachMapConstant.ATTACHMENTMAP.getXmlTag());

		// One map is reused for every entry and cleared at the end of each pass, so no values
		// carry over between entries.
		HashMap<String, Object> urlParams = new HashMap<String, Object>();
		if(null != mapping)
		{
			for(Map.Entry<String, String> mapEntry : mapping.getObjectMap().entrySet()) 
			{
				outputWriter.writeStartElement(AttachMapConstant.ATTACHMENTENTRY.getXmlTag());
				outputWriter.writeAttribute(AttachMapConstant.COMPOSERATTR.getXmlTag(), mapEntry.getKey());

				urlParams.put("collection", attachmentCollectionName);
				urlParams.put("urn", mapEntry.getValue());
				
				// Generate an attachment REST URI using the factory generated IRI and the request.
				String attachmentIriString = request.urlFor("media", urlParams);
				IRI attachmentIri = new IRI(attachmentIriString);
				outputWriter.writeAttribute(AttachMapConstant.DOORSATTR.getXmlTag(), request.getResolvedUri().resolve(attachmentIri).toString());
				
				outputWriter.writeEndElement();	
				urlParams.clear();
			}		
		}
		outputWriter.writeEndElement();
		// Flushing is needed before the bytes are copied, or buffered output could be missing from
		// the returned stream.
		outputWriter.flush();
		return new ByteArrayInputStream(outStream.toByteArray());
	}

}
