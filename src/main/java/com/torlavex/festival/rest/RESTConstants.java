/*
 * Link relation names, MIME types and a date pattern shared by the REST adapters.
 */
package com.torlavex.festival.rest;

public abstract class RESTConstants {
	
	public static final String EDIT_LINK_TYPE = "edit";
	public static final String SELF_LINK_TYPE = "self";
	public static final String EDIT_MEDIA_LINK_TYPE = "edit-media";
	
	public static final String MIME_ATOM_TYPE = "application/atom+xml";
	public static final String MIME_XML_TYPE = "text/xml";
	
	/**
	 * The trailing z gives a time-zone name, not a numeric offset.
	 */
	public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";
}
