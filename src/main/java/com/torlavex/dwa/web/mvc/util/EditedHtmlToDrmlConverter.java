package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * Implementation of transformer to convert output from the dwa
 * client html editor widget into RichML.
 *
 */
public class EditedHtmlToDrmlConverter extends BaseXmlTransformer {

    
    /**
     * The constant's name, not an XHTML element, is used as the root tag that wraps every
     * converted document.
     */
    private enum LocalDrmlTags implements ElementTag   {
        drml;
    }    
    
    /**
     * Elements absent from this map are left to the base transformer; DIV maps to a null tag, and
     * BR is registered with an extra true flag that the other entries lack.
     */
    private static ElementTranslationMap translationMap = new ElementTranslationMap(new ElementTranslation[] { 
        new ElementTranslation(XhtmlConstants.XhtmlElement.B,DrmlConstants.DrmlElement.STRONG),
        new ElementTranslation(XhtmlConstants.XhtmlElement.P,DrmlConstants.DrmlElement.PARAGRAPH),       
        new ElementTranslation(XhtmlConstants.XhtmlElement.BR,DrmlConstants.DrmlElement.LINEBREAK,true),
        new ElementTranslation(XhtmlConstants.XhtmlElement.STRIKE,DrmlConstants.DrmlElement.STRIKETHRU),
        new ElementTranslation(XhtmlConstants.XhtmlElement.U,DrmlConstants.DrmlElement.UNDERLINE),
        new ElementTranslation(XhtmlConstants.XhtmlElement.BLOCKQUOTE,DrmlConstants.DrmlElement.BLOCKQUOTE),
        new ElementTranslation(XhtmlConstants.XhtmlElement.UL,DrmlConstants.DrmlElement.UNORDEREDLIST),
        new ElementTranslation(XhtmlConstants.XhtmlElement.LI,DrmlConstants.DrmlElement.LISTENTRY),
        new ElementTranslation(XhtmlConstants.XhtmlElement.SUP,DrmlConstants.DrmlElement.SUPERSCRIPT),
        new ElementTranslation(XhtmlConstants.XhtmlElement.SUB,DrmlConstants.DrmlElement.SUBSCRIPT),
        new ElementTranslation(XhtmlConstants.XhtmlElement.I,DrmlConstants.DrmlElement.EMPHASIS),
        new ElementTranslation(XhtmlConstants.XhtmlElement.IMG, new ImageToAttachmentConverter()),
        new ElementTranslation(XhtmlConstants.XhtmlElement.DIV,(ElementTag)null)
    });
    
    
    
    /**
     * Construct the converter
     */
    public EditedHtmlToDrmlConverter() {
        super(translationMap);
        // Set once here so every call to transform produces a single drml root around the
        // converted content.
        super.setOutputWrapperTag(LocalDrmlTags.drml);
    }

    /**
     * Transform an input XHTML string. See {@link BaseXmlTransformer#transformInternal(String)} 
     * @param inputString The input string to transform
     * @return The resultant RichML value
     * @see BaseXmlTransformer#transformInternal(String)
     */
    public DrmlValue transform(String inputString) {
        // Conversion happens in the base class; this method only wraps the resulting string as a
        // DrmlValue.
        String drmlValue = transformInternal(inputString);
        return new DrmlValueImpl(drmlValue);
    }
    
    /**
     * {@link ElementProcessor} implementation to convert an IMG tag
     * into a RichML &lt;attachment&gt; element.
     *
     */
    private static class ImageToAttachmentConverter implements ElementProcessor {

        /**
         * Writes an attachment element referencing the image's ALT text
         * and skips the rest of the IMG element.
         */
        public void transformElement(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
            // The ALT text is taken as the attachment reference, so an IMG from the editor must
            // carry ALT; without it the value is null.
            String attachmentRef = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.ALT.toString());
            
            out.writeStartElement(DrmlConstants.DrmlElement.ATTACHMENT.toString());
            // An empty attachment element is written, so nothing inside the IMG is carried over.
            out.writeAttribute(DrmlConstants.DrmlAttribute.REFERENCE.toString(), attachmentRef);
            out.writeEndElement();
            // Skipping to the IMG close keeps the reader aligned so the base transformer does not
            // process the image's children or end tag again.
            skipToCloseOfElement(in, XhtmlConstants.XhtmlElement.IMG.toString());
        }
    }    
}
