package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;

/**
 * Base class for data changes handled by the state component cache.
 */
public abstract class StateComponentDc extends BaseDataChange implements StateComponentCacheUpdate
{
   /**
    * Redeclared abstract so each subclass must supply its own update.
    */
   @Override
   public abstract void performUpdate();

   @Override
   public BaseDataChange.CacheHandlerEnum getCacheHandler()
   {
      return BaseDataChange.CacheHandlerEnum.STATE_COMPONENT_CACHE;
   }
}
