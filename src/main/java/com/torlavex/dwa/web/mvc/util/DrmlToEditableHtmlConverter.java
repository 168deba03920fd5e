package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Converts Drml to a rich-enough HTML representation to be used in an editable view.
 */
public class DrmlToEditableHtmlConverter extends BaseXmlTransformer {

	/**
	 * An element mapped to a null tag is dropped while its content is still transformed; the
	 * wrapper added in transform relies on this.
	 */
	private ElementTranslationMap translationMap = new ElementTranslationMap(new ElementTranslation[] {
		new ElementTranslation(DrmlConstants.DrmlElement.STRONG, XhtmlConstants.XhtmlElement.B), 
		new ElementTranslation(DrmlConstants.DrmlElement.PARAGRAPH, XhtmlConstants.XhtmlElement.P), 
		new ElementTranslation(DrmlConstants.DrmlElement.LINEBREAK, XhtmlConstants.XhtmlElement.BR, true),
		new ElementTranslation(DrmlConstants.DrmlElement.STRIKETHRU, XhtmlConstants.XhtmlElement.STRIKE),
		new ElementTranslation(DrmlConstants.DrmlElement.UNDERLINE, XhtmlConstants.XhtmlElement.U),
		new ElementTranslation(DrmlConstants.DrmlElement.BLOCKQUOTE, XhtmlConstants.XhtmlElement.BLOCKQUOTE),
		new ElementTranslation(DrmlConstants.DrmlElement.UNORDEREDLIST, XhtmlConstants.XhtmlElement.UL),
		new ElementTranslation(DrmlConstants.DrmlElement.LISTENTRY, XhtmlConstants.XhtmlElement.LI),
		new ElementTranslation(DrmlConstants.DrmlElement.SUPERSCRIPT, XhtmlConstants.XhtmlElement.SUP),
		new ElementTranslation(DrmlConstants.DrmlElement.SUBSCRIPT, XhtmlConstants.XhtmlElement.SUB),
		new ElementTranslation(DrmlConstants.DrmlElement.EMPHASIS, XhtmlConstants.XhtmlElement.I),
		new ElementTranslation(DrmlConstants.DrmlElement.ATTACHMENT, new AttachmentElementProcessor()),
		new ElementTranslation(DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER, (ElementTag)null)
		});

	private final String requestContextPath;
	
	/**
	 * Creates this converter, using the appropriate element translations, and
	 * setting the character handling of the base class to be appropriate for
	 * the XHTML output format.
	 */
	public DrmlToEditableHtmlConverter(String requestContextPath) {
		// The translation map must be installed before any transform call, so it is set in the
		// constructor.
		super.setTranslationMap(translationMap);
		super.setOutputWrapperTag(XhtmlConstants.XhtmlElement.DIV);
		super.setXHTMLCharacterHandling();
		this.requestContextPath = requestContextPath;
	}
	
	public String transform(DrmlValue drml) {
		// Wraps the value in an internal root element so content with several top level nodes
		// parses as one document.
		String drmlStr = '<' + DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString() + '>' + drml.toString() + "</" + DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString() + '>';
		return transformInternal(drmlStr);
	}

	/**
	 * This element translator takes a drml "<attachment>" element, and creates an img element
	 * with an alt attribute set to the attachment's reference text, and pointing to a placeholder
	 * so that it will display something and not be a broken link.
	 */
	private class AttachmentElementProcessor implements ElementProcessor {
		
		/**
		 * Replaces an attachment with a placeholder image whose alt text is the attachment
		 * reference.
		 */
		public void transformElement(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
			out.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
			String refValue = in.getAttributeValue(null, DrmlConstants.DrmlAttribute.REFERENCE.toString());
			out.writeAttribute(XhtmlConstants.XhtmlAttribute.ALT.toString(), refValue);

			String imageLocation = requestContextPath + "/festival/resources/images/editimageplaceholder.gif";
			out.writeAttribute(XhtmlConstants.XhtmlAttribute.SRC.toString(), imageLocation);
			out.writeEndElement();
			// The rest of the attachment element is skipped so its content is not copied into the
			// output.
			skipToCloseOfElement(in, DrmlConstants.DrmlElement.ATTACHMENT.toString());
		}
		
	}
	
}
