package com.torlavex.festival.generalservices.drml;

/**
 * The forms in which an attachment can be delivered.
 */
public enum AttachmentVariant {
    IMAGE;

    /**
     * @param variant the name of a variant, in any case
     */
    public static AttachmentVariant fromString(String variant) {
        // Upper-cased with the default locale; an unknown name throws IllegalArgumentException and
        // a null name throws NullPointerException.
        return valueOf(variant.toUpperCase());
    }
}
