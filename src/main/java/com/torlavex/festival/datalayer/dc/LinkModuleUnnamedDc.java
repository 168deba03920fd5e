/*
 * Data change for a link module's unnamed component, which the factory builds from a guid and an
 * ERS sequence.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.generalservices.identity.Guid;

public class LinkModuleUnnamedDc
        extends HierarchicalCacheDc
        implements HierarchicalCacheUpdate
{
    public LinkModuleUnnamedDc(Guid guid, String ersSequence) {
        this.dcGuid = guid;
        this.ersSequence = convertSequence(ersSequence);
    }


    public void performUpdate(Database database) {
        // The stored guid plays no part in this update.
        database.invalidateAll(0L);
    }
}
