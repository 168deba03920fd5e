/*
 * Configures an Abdera provider that maps paths under /rest to service, collection, entry and
 * media targets. It captures the first path segment as the resource type and the second as the
 * urn. Outgoing URLs are built from templates that use the same two parameter names. The workspace
 * manager it installs then chooses a collection adapter from the resource parameter.
 */
package com.torlavex.festival.rest;

import org.apache.abdera.protocol.server.TargetType;
import org.apache.abdera.protocol.server.impl.DefaultProvider;
import org.apache.abdera.protocol.server.impl.RegexTargetResolver;
import org.apache.abdera.protocol.server.impl.TemplateTargetBuilder;

public class DWAProvider extends DefaultProvider {
	
    /**
     * Names of the two captured path segments; adapters and the workspace manager read them back
     * under these names, and the URL templates use the same words as placeholders.
     */
    public static final String RESOURCE_PARAM = "resource";
    public static final String URN_PARAM = "urn_param";

    public DWAProvider(String base) { 
        super(base);

        // Target Resolution Patterns
        // URL Format -  {target_base}/{resource_type}/{urn}.entry
        //               {target_base}/{resource_type}/{urn}.media
        //               {target_base}/{resource_type}/{urn}

        setTargetResolver(new RegexTargetResolver()
            .setPattern("/rest/([^/#?]+)/([^/#?]+)\\.entry", 
                         TargetType.TYPE_ENTRY, 
                         new String[] {RESOURCE_PARAM, URN_PARAM})
            .setPattern("/rest/([^/#?]+)/([^/#?]*)(?<!\\.entry|\\.media)", 
                         TargetType.TYPE_COLLECTION, 
                         new String[] {RESOURCE_PARAM, URN_PARAM})
            .setPattern("/rest(\\?[^#]*)?", TargetType.TYPE_SERVICE)
            .setPattern("/rest/atomsvc.xml", 
                         TargetType.TYPE_SERVICE)
            .setPattern("/rest/([^/#?]+)/([^/#?]+)\\.media",
                         TargetType.TYPE_MEDIA, 
                         new String[] {RESOURCE_PARAM, URN_PARAM})
        );

        // Templates reverse the resolver patterns, so a URL from request.urlFor resolves back to
        // the same target type; only service, collection and entry have templates here.
        setTargetBuilder(new TemplateTargetBuilder()
            .setTemplate(TargetType.TYPE_SERVICE, 
                         "{target_base}/atomsvc.xml")
            .setTemplate(TargetType.TYPE_COLLECTION, 
                         "{target_base}/{resource}/{urn_param}")
            .setTemplate(TargetType.TYPE_ENTRY, 
                         "{target_base}/{resource}/{urn_param}.entry")
        );

        // Requests are routed to a collection adapter through this manager.
        setWorkspaceManager(new DWAWorkspaceManager());

    }
}
