/*
 * Turns a data change notice into a typed data change. The notice gives a uri, an optional local
 * uri, a sequence and a component name. The guid is worked out from the uris. Its kind (object,
 * module, container or discussion) is paired with the named state component, and the first
 * matching pair picks the class. canCreateDataChange repeats the same table without building
 * anything, so callers can test first instead of hitting the exception. Keep the two tables in
 * step when a pair is added.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DcFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;

public class DcFactoryImpl implements DcFactory
{
   public BaseDataChange createDataChange(String uri, String ersSequence, String localUri, String name)
   {
      LogSystem.debug(DcFactoryImpl.class,
            "Creating a DC Object from: {0} {1} {2} {3}", new Object[] { uri, ersSequence, localUri,
                  name });
      // Only the uris decide the guid; the sequence goes unchanged to the chosen class, whose
      // constructor converts it.
      Guid objectGuid = identifyGuid(uri, localUri);
      GuidHelper gth = GuidFactory.getGuidTypeHelper(objectGuid);

      // Checks run in order and the first match wins: an object guid with UNNAMED gives
      // ObjectUnnamedDc, while the same guid with DISCUSSIONS gives ObjectDiscussionsDc.
      if (gth.isGuidAnObject(objectGuid) && BaseDataChange.StateComponent.UNNAMED.is(name))
      {
         return new ObjectUnnamedDc(objectGuid, ersSequence);
      }
      else if (gth.isGuidAModule(objectGuid) && BaseDataChange.StateComponent.UNNAMED.is(name))
      {
         return new DocumentUnnamedDc(objectGuid, ersSequence);
      }
      else if (gth.isGuidAContainer(objectGuid) && BaseDataChange.StateComponent.UNNAMED.is(name))
      {
         return new ContainerUnnamedDc(objectGuid, ersSequence);
      }
      else if (gth.isGuidAnObject(objectGuid) && BaseDataChange.StateComponent.DISCUSSIONS.is(name))
      {
         return new ObjectDiscussionsDc(objectGuid, ersSequence);
      }
      else if (gth.isGuidADiscussion(objectGuid) && BaseDataChange.StateComponent.COMMENTS.is(name))
      {
         return new DiscussionCommentsDc(objectGuid, ersSequence);
      }
      else if (gth.isGuidADiscussion(objectGuid) && BaseDataChange.StateComponent.STATE.is(name))
      {
         return new DiscussionStateDc(objectGuid, ersSequence);
      }
      else
      {
         LogSystem.error(DcFactoryImpl.class, "Failure Creating Data Change from: {0} {1} {2} {3}",
               new Object[] { uri, ersSequence,
                     localUri, name });
         // Any other pairing, such as a discussion guid with UNNAMED, is logged and rejected with
         // an unchecked exception.
         throw new RuntimeException("Cannot Create Data Change");
      }
   }

   /**
    * Same ordered checks as createDataChange, so true here means createDataChange will not reach
    * its failure branch for the same uri, localUri and name.
    */
   public boolean canCreateDataChange(String uri, String localUri, String name)
   {
      Guid objectGuid = identifyGuid(uri, localUri);
      GuidHelper gth = GuidFactory.getGuidTypeHelper(objectGuid);

      if (gth.isGuidAnObject(objectGuid) && BaseDataChange.StateComponent.UNNAMED.is(name))
      {
         return true;
      }
      else if (gth.isGuidAModule(objectGuid) && BaseDataChange.StateComponent.UNNAMED.is(name))
      {
         return true;
      }
      else if (gth.isGuidAContainer(objectGuid) && BaseDataChange.StateComponent.UNNAMED.is(name))
      {
         return true;
      }
      else if (gth.isGuidAnObject(objectGuid) && BaseDataChange.StateComponent.DISCUSSIONS.is(name))
      {
         return true;
      }
      else if (gth.isGuidADiscussion(objectGuid) && BaseDataChange.StateComponent.COMMENTS.is(name))
      {
         return true;
      }
      else if (gth.isGuidADiscussion(objectGuid) && BaseDataChange.StateComponent.STATE.is(name))
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * Three cases. With only a local uri, the guid comes from it alone. With both uris, uri is read
    * as a module guid and the local uri as an absolute number inside it. Without a local uri, uri
    * is used alone.
    */
   private static Guid identifyGuid(String uri, String localUri)
   {
      Guid objectGuid;
      if (localUri != null)
      {
         if (uri == null)
         {
            // Only a local uri was given, so the guid is made from it alone.
            objectGuid = GuidFactory.makeGuid(localUri);
         }
         else
         {
            objectGuid = calculateGuidFrom(uri, localUri);
         }
      }
      else
      {
         objectGuid = GuidFactory.makeGuid(uri);
      }
      return objectGuid;
   }

   /*
    * Takes a module guid and an absolute number and calculates the
    * appropriate guid.
    * @param moduleGuidStr The module urn of the guid you want to create.
    * @param absoluteNumberStr The absolute number of the object within the
    * module.
    */
   protected static Guid calculateGuidFrom(String moduleGuidStr, String absoluteNumberStr)
   {
      // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x1A" gives 26 and
      // "010" gives 8; unparsable text throws NumberFormatException to the caller.
      Integer absoluteNumber = Integer.decode(absoluteNumberStr);
      Guid moduleGuid = GuidFactory.makeGuid(moduleGuidStr);
      // The object guid is built from the module guid and that number.
      return GuidFactory.makeObjectGuid(moduleGuid, absoluteNumber);
   }
}
