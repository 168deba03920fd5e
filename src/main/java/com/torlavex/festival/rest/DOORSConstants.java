/*
 * Holds shared names and namespaces for the DOORS-related Atom extensions, and turns a request's
 * "urn" parameter into a Urn. getUrnFromParam URL-decodes the parameter and returns null both when
 * decoding gives null and when the value is the ROOT marker, so callers treat both cases as "no
 * urn given".
 */
package com.torlavex.festival.rest;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;

import org.apache.abdera.i18n.text.UrlEncoding;
import org.apache.abdera.protocol.server.RequestContext;

public class DOORSConstants {

	public static final String FESTIVAL_NAMESPACE = "http://www.torlavex.com/festival/1.0";
	public static final String DOORS_NODE_TYPE = "node-type";
	public static final String ROOT = "ROOT";
	public static final String DOORS_NS = "http://www.torlavex.com/rdm/doors-syntax";
	public static final String DOORS_PREFIX = "doors";
	public static final String COMPOSER_ATTR_PREFIX = "RRC";

	public static final String DOC_URL = "documentDOORSurl";
	public static final String DOC_MAPPING_URL = "documentMappingUrl";

	/**
	 * 
	 * @param request
	 * @return null if no urn is passed in the url
	 */
	public static Urn getUrnFromParam(RequestContext request) {
		// Raw, still URL-encoded value of the urn parameter, handed on unchanged for decoding.
		String urnEncodedString = request.getTarget().getParameter("urn");
		return buildUrnFromString(urnEncodedString);
	}

	private static Urn buildUrnFromString(String urnEncodedString) {
		String urnString = UrlEncoding.decode(urnEncodedString);
		if (null == urnString) {
			return null;
		}
		// The match is exact and case-sensitive, so "root" in any other case becomes a real
		// TorlavexUrn.
		if (urnString.equals(ROOT)) {
			return null;
		}
		return new TorlavexUrn(urnString);
	}

}
