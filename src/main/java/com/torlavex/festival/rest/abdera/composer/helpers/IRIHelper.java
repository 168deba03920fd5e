package com.torlavex.festival.rest.abdera.composer.helpers;

import java.util.HashMap;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.protocol.server.RequestContext;

/**
 * Builds entry, media and collection IRIs from the same collection and urn parameters, differing
 * only in the target type name.
 */
abstract public class IRIHelper
{
	/**
	 * Convenience method to generate IRIs from various factories.
	 *
	 * @param urnParam The URN
	 * @param resourceParam The resource to embed in the IRI
	 * @param request The request - used to resolve the full uri
	 * @param type The type of URI to create
	 * @param absolute Whether it need be absolute
	 * @return The generated IRI as a string
	 */
	private static String getIRI(String urnParam, String resourceParam, RequestContext request, String type, boolean absolute)
	{
		HashMap<String, Object> urlParams = new HashMap<String, Object>();
		urlParams.put("collection", resourceParam);
		urlParams.put("urn", urnParam);
		// urlFor may return a relative path, so it is resolved against the request URI only when
		// an absolute form is asked for.
		IRI entryIri = new IRI(request.urlFor(type, urlParams));
		if(absolute)
			entryIri = request.getResolvedUri().resolve(entryIri);
		return entryIri.toString();
	}
	
	/**
	 * Generate an entry IRI.
	 * @param urnParam The URN
	 * @param resourceParam The resource to embed in the IRI
	 * @param request The request - used to resolve the full uri
	 * @param absolute Whether it need be absolute
	 * @return The entry IRI as a string
	 */
	public static String getEntryIRI(String urnParam, String resourceParam, RequestContext request, boolean absolute)
	{
		return getIRI(urnParam, resourceParam, request, "entry", absolute);
	}

	/**
	 * Same parameters as getEntryIRI, using the media target.
	 */
	public static String getMediaIRI(String urnParam, String resourceParam, RequestContext request, boolean absolute)
	{
		return getIRI(urnParam, resourceParam, request, "media", absolute);
	}

	/**
	 * Same parameters as getEntryIRI, using the collection target; urnParam is still passed to
	 * urlFor.
	 */
	public static String getFeedIRI(String urnParam, String resourceParam, RequestContext request, boolean absolute)
	{
		return getIRI(urnParam, resourceParam, request, "collection", absolute);
	}
}
