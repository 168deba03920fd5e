package com.torlavex.festival.generalservices.drml;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Locale;

/**
 * How a DRML value is rendered to XHTML: with or without its markup, and how the URLs of its attachments are made
 * (the application's context path, the attachments servlet's path, the variant, and the object being rendered).
 */
public class DrmlToXhtmlContext {

    public enum ElementControl {
        OUTPUT_ALL_ELEMENTS, SUPPRESS_ALL_ELEMENTS
    }

    private final ElementControl elementControl;
    private final String attachmentApplicationContextPath;
    private final String attachmentPath;
    private final AttachmentVariant attachmentVariant;
    private final Locale locale;
    /**
     * The only mutable field; it stays null until setCurrentObject is called.
     */
    private Guid currentObject;

    /**
     * A context that renders no attachments.
     */
    public DrmlToXhtmlContext(ElementControl elementControl, Locale locale) {
        // With no attachment path, isSuppressAttachments is always true for this context.
        this(elementControl, null, null, null, locale);
    }

    /**
     * Only attachmentPath decides whether attachments are rendered; the context path and variant
     * may be null without suppressing them.
     */
    public DrmlToXhtmlContext(ElementControl elementControl, String attachmentApplicationContextPath,
                              String attachmentPath, AttachmentVariant attachmentVariant, Locale locale) {
        this.elementControl = elementControl;
        this.attachmentApplicationContextPath = attachmentApplicationContextPath;
        this.attachmentPath = attachmentPath;
        this.attachmentVariant = attachmentVariant;
        this.locale = locale;
    }

    public boolean isSuppressAllMarkup() {
        return elementControl == ElementControl.SUPPRESS_ALL_ELEMENTS;
    }

    public boolean isSuppressAttachments() {
        // Suppressing all markup also suppresses attachments, even when an attachment path is set.
        return isSuppressAllMarkup() || attachmentPath == null;
    }

    public String getAttachmentApplicationContextPath() {
        return attachmentApplicationContextPath;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public AttachmentVariant getAttachmentVariant() {
        return attachmentVariant;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the object whose value is being rendered, named in attachment URLs
     */
    public Guid getCurrentObject() {
        return currentObject;
    }

    public void setCurrentObject(Guid currentObject) {
        this.currentObject = currentObject;
    }
}
