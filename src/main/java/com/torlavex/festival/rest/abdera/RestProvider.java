/*
 * Configures an Abdera provider that maps /rest URLs to service, collection, entry and media
 * targets. A single route manager serves as both target builder and target resolver, so the links
 * it builds and the requests it resolves follow the same templates.
 */
package com.torlavex.festival.rest.abdera;

import java.util.HashMap;
import java.util.Map;

import org.apache.abdera.i18n.templates.Route;
import org.apache.abdera.protocol.server.TargetType;
import org.apache.abdera.protocol.server.impl.DefaultProvider;
import org.apache.abdera.protocol.server.impl.DefaultWorkspaceManager;
import org.apache.abdera.protocol.server.impl.RouteManager;

public class RestProvider extends DefaultProvider {

	public RestProvider(String base) {
		super(base);

		// The urn segment may not contain periods, so in "/rest/documents/abc.media" the urn is
		// "abc" and ".media" picks the media route.
		Map<String, String> requirements = new HashMap<String, String>() {
			{
				// URN pattern---- accept everything unless periods
				put("urn", "([^.]*)");
			}
		};
		
		// Built as a Route object so the urn requirement can be attached; the routes added by name
		// carry no requirements.
		Route collectionRoute = new Route("collection", "/rest/:collection/:urn", null, requirements);

		setWorkspaceManager(new DefaultWorkspaceManager());
		routeManager = new RouteManager().addRoute(RouteConstants.SERVICE_ROUTE_NAME, "/rest/atomsvc.xml", TargetType.TYPE_SERVICE)
				.addRoute(collectionRoute, TargetType.TYPE_COLLECTION)
				.addRoute(RouteConstants.ENTRY_ROUTE_NAME, "/rest/:collection/:urn.entry", TargetType.TYPE_ENTRY)
				.addRoute(RouteConstants.MEDIA_ROUTE_NAME, "/rest/:collection/:urn.media", TargetType.TYPE_MEDIA)
				.addRoute(RouteConstants.ROOT_COLLECTION_ROUTE_NAME, "/rest/:collection", TargetType.TYPE_COLLECTION);
		
		// will be used as to target requests
		setTargetBuilder(routeManager);
		// will be used to know to which target request relates to
		setTargetResolver(routeManager);
	}

}
