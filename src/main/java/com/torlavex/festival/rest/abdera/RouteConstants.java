/*
 * Route names and route parameter keys that adapters pass to RequestContext.urlFor to build links
 * matching the templates in RestProvider.
 */
package com.torlavex.festival.rest.abdera;

public final class RouteConstants {
	
	/**
	 * Equals the literal name given to the collection Route in RestProvider.
	 */
	public static final String COLLECTION_ROUTE_NAME = "collection";
	public static final String ENTRY_ROUTE_NAME = "entry";
	public static final String MEDIA_ROUTE_NAME = "media";
	public static final String SERVICE_ROUTE_NAME = "service";
	public static final String ROOT_COLLECTION_ROUTE_NAME = "rootCollection";
	
	public static final String ROUTE_PARAM_COLLECTION = "collection";
	public static final String ROUTE_PARAM_URN = "urn";
}
