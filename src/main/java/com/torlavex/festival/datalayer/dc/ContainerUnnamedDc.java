/*
 * Data change for a container whose unnamed state component changed. It keeps the container guid
 * and the converted sequence. When applied to a database, it invalidates the container with that
 * sequence, but only if the database already holds the container in its cache.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.identity.Guid;

public class ContainerUnnamedDc extends HierarchicalCacheDc implements HierarchicalCacheUpdate
{

   public ContainerUnnamedDc(Guid objectGuid, String ersSequence)
   {
      dcGuid = objectGuid;
      // Converted once here, so performUpdate uses the converted sequence.
      this.ersSequence = convertSequence(ersSequence);
   }

   @Override
   public void performUpdate(Database database)
   {
      // Get a handle to the actual container.
      HierarchyObject ho = database.findHierarchyObjectIfCached(this.getGuid());
      // If the container is not cached, the update does nothing.
      if (ho != null)
      {
         // invalidate the container.
         RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
         ro.invalidate(this.ersSequence);
      }
   }
}
