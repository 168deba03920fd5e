/*
 * Adds a resource type to Abdera collection info so the workspace manager can match collections to
 * the path's resource segment.
 */
package com.torlavex.festival.rest;

import org.apache.abdera.protocol.server.CollectionInfo;

public interface ExtendedCollectionInfo extends CollectionInfo {
    public String getResourceType();

  }
