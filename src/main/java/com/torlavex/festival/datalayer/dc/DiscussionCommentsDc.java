package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Discussion comment change for the state component cache; performUpdate does nothing.
 */
public class DiscussionCommentsDc extends StateComponentDc
{
   /**
    * This object holds on to the DC, so all the work from parsing the datachange element is already done.
    * @param objectGuid
    * @param ersSequence
    */
   public DiscussionCommentsDc(Guid objectGuid, String ersSequence)
   {
      dcGuid = objectGuid;
      this.ersSequence = convertSequence(ersSequence);
   }

   @Override
   public void performUpdate()
   {
   }
}
