package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Central place for creating the XML factories and transformers used by the platform.
 */
public class PlatformXmlFactories {

	/**
	 * The shared factory behind newTransformer(); it is configured once in the static block below
	 * and is not handed out.
	 */
	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();

	static {
		initTransformerFactory(transformerFactory);
	}
	
	/**
	 * Asks for four-space indentation of indented output; a factory that rejects the attribute
	 * throws a RuntimeException, which is only logged.
	 */
	private static void initTransformerFactory(TransformerFactory factory){
		try {
			factory.setAttribute("indent-number", 4);
		}
		catch (RuntimeException ex) {
			// The attribute may not be supported by the platform. Just log
			LogSystem.debug(PlatformXmlFactories.class, "Platform does not support: {0}",
					"indent-number");
		}
	}

	/**
	 * Returns a new {@link TransformerFactory}.
	 */
	public static TransformerFactory newTransformerFactory() {
		// Unlike the shared factory, this one gets no indent-number setting.
		return TransformerFactory.newInstance();
	}
	
	/**
	 * Returns a new DocumentBuilderFactory. 
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		return DocumentBuilderFactory.newInstance();
	}
	
	public static XMLInputFactory newXmlInputFactory() {
		return XMLInputFactory.newInstance();
	}

	public static XMLOutputFactory newXmlOutputFactory() {
		return XMLOutputFactory.newInstance();
	}
	
	
	/** Returns a transformer using the default TransformerFactory*/
	public static Transformer newTransformer(){
		return newTransformer(transformerFactory);
	}
	
	
	/**
	 * A configuration failure becomes an InternalException, so callers handle no checked
	 * exception.
	 */
	public static Transformer newTransformer(TransformerFactory factory){
		try {
			return factory.newTransformer();
			
		} catch (TransformerConfigurationException e) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, e);
		}
	}
	
	/**
	 * Indented XML output as text/xml; if a property is rejected, the transformer is still
	 * returned with whatever was set before the failure.
	 */
	public static Transformer newStandardStringOuputTransformer(){
		Transformer transformer = newTransformer();
		try {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
				
		} catch (RuntimeException ex) {
			// The output properties may not be supported by the platform. Just log
			LogSystem.debug(PlatformXmlFactories.class, "Platform error: {0}",
					ex.getMessage());
		}		
		
		
		return transformer;
	}

}
