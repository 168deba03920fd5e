package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

/**
 * Data change that invalidates a cached document, all its contents and its type system.
 */
public class DocumentUnnamedDc extends HierarchicalCacheDc implements HierarchicalCacheUpdate
{

   public DocumentUnnamedDc(Guid objectGuid, String ersSequence)
   {
      dcGuid = objectGuid;
      this.ersSequence = convertSequence(ersSequence);
   }

   @Override
   public void performUpdate(Database database)
   {
      // find the document
      HierarchyObject ho = database.findHierarchyObjectIfCached(this.getGuid());
      // An uncached document needs no invalidation.
      if(ho != null)
      {
         // ho could technically be any HierarchyObjectType, but if the guid isn't a document the external system
         // should not send us this...it's a bug on their side.
         if (!(ho instanceof Document))
         {
            // A non document is only logged; nothing is invalidated for it.
            LogSystem.error(this.getClass(), "Non Document Guid in Unnamed Document Invalidation");
         }
         else
         {
            Document doc = (Document) ho;

            // invalidate the document.
            doc.invalidateAllInDoc(this.ersSequence);

            // invalidate all tags and attribute definitions from this document
            database.invalidateTypeSystemForDoc(doc.getGuid(), ersSequence);
         }
      }
   }
}
