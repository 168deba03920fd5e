/*
 * Contract for a data change that updates cached hierarchy objects in the database it is given.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.datamodel.api.Database;

public interface HierarchicalCacheUpdate
{
   public void performUpdate(Database dm);
}
