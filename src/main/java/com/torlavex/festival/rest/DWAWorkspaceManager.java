/*
 * Picks the collection adapter for a request. An adapter stored on the request under
 * collectionProvider wins; otherwise the first registered collection whose resource type equals
 * the resolved resource parameter is used.
 */
package com.torlavex.festival.rest;

import org.apache.abdera.protocol.server.CollectionAdapter;
import org.apache.abdera.protocol.server.CollectionInfo;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.WorkspaceInfo;
import org.apache.abdera.protocol.server.impl.DefaultWorkspaceManager;

public class DWAWorkspaceManager extends DefaultWorkspaceManager {
  
    public CollectionAdapter getCollectionAdapter(RequestContext request) {

      String resourceType = request.getTarget().getParameter("resource");
  
      CollectionAdapter ca = (CollectionAdapter) request.getAttribute(
                                     RequestContext.Scope.REQUEST, 
                                     "collectionProvider");
      
      if(ca != null) {
        return ca;
      }
  
      for (WorkspaceInfo wi : workspaces) {
        for (CollectionInfo ci : wi.getCollections(request)) {
          // Each collection is cast to ExtendedCollectionInfo and then to CollectionAdapter, so
          // every registered collection must implement both; a null resource parameter matches
          // nothing.
          if(resourceType != null && 
             resourceType.equals(((ExtendedCollectionInfo)ci).getResourceType())) {
            return (CollectionAdapter)ci;
          }
        }
      }
      // Null when no collection matches, for example on service targets, whose patterns capture no
      // resource parameter.
      return null;
    }
  }
