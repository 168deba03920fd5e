package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;

/**
 * Data change that invalidates a cached object and its cached parent document.
 */
public class ObjectUnnamedDc extends HierarchicalCacheDc implements HierarchicalCacheUpdate
{

   ObjectUnnamedDc(Guid objectGuid, String ersSequence)
   {
      this.ersSequence = convertSequence(ersSequence);
      dcGuid = objectGuid;
   }

   /**
    * Invalidates the cached object and, if cached, its parent document.
    */
   @Override
   public void performUpdate(Database database)
   {
      // Get a handle to the actual object.
      HierarchyObject ho = database.findHierarchyObjectIfCached(this.getGuid());
      if (ho != null)
      {
         // Invalidate the object.
         RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
         ro.invalidate(ersSequence);
      }

      // Also invalidate the object's parent document, whether or not the object is cached.
      Guid moduleGuid = GuidFactory.makeModuleGuid(this.getGuid());
      HierarchyObject moduleHo = database.findHierarchyObjectIfCached(moduleGuid);
      if (moduleHo != null)
      {
         RemoteObject moduleRo = InterfaceBroker.getRemoteObject(moduleHo);
         moduleRo.invalidate(ersSequence);
      }
   }
}
