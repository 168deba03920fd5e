/*
 * Base for data changes sent to the hierarchy object cache; subclasses supply performUpdate
 * against a database and inherit this routing.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;

public abstract class HierarchicalCacheDc extends BaseDataChange implements HierarchicalCacheUpdate
{

   @Override
   public BaseDataChange.CacheHandlerEnum getCacheHandler()
   {
      return BaseDataChange.CacheHandlerEnum.HIERARCHY_OBJECT_CACHE;
   }
}
