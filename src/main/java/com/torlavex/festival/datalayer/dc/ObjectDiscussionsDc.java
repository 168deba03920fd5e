package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * This data change represents a change to the discussions associated with an object.
 */
public class ObjectDiscussionsDc extends StateComponentDc
{

   /**
    * Discussion list change for the state component cache; performUpdate does nothing.
    */
   ObjectDiscussionsDc(Guid objectGuid, String ersSequence)
   {
      this.ersSequence = convertSequence(ersSequence);
      dcGuid = objectGuid;

   }

   @Override
   public void performUpdate()
   {
   }
}
