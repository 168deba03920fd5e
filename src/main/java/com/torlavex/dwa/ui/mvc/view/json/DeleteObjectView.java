/*
 * Renders the JSON reply to a delete request: the deleted object's id and a SOURCE_VIEW_FRAGMENT
 * object describing the fragment that held it. Unlike the copy and create replies, it writes no
 * success flag or estimated view size. It also accepts a fragment whose first or last entry is
 * null.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class DeleteObjectView extends JSONView implements WebConstants.DeleteObjectViewDefinition
{
   /**
    * Creates an DeleteObjectView.
    *
    * @param messageSource      provides the translator via 'getMessage' method
    * @param viewMode           hint that may or may not be used
    */
   public DeleteObjectView(MessageSource messageSource,
                           JSONWriter.Mode                 viewMode)
   {
      super(messageSource, viewMode);
   }

   protected void renderMergedOutputModel(JSONWriter jsonWriter,
                                          Map                model,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws Exception
   {

      // retrieve the model values
      Guid deleted_obj_guid = (Guid) model.get("DELETED_OBJECT_GUID");

      jsonWriter.object();
      // deleted_obj_guid is dereferenced without a check, so the model must carry
      // DELETED_OBJECT_GUID.
      jsonWriter.keyValue(DwaProtocolVocabulary.DELETED_OBJECT_GUID, deleted_obj_guid.getObjectId());

      // SOURCE_FRAGMENT
      ViewFragment view_fragment = (ViewFragment) model.get("VIEW_FRAGMENT");
      jsonWriter.key(DwaProtocolVocabulary.SOURCE_VIEW_FRAGMENT);
      {
         jsonWriter.object();
         {
            // Each end is written only when present. With a null first entry both FIRST and
            // FIRST_IN_VIEW are left out, and LAST and LAST_IN_VIEW likewise, so a reader must
            // treat those keys as optional.
            if (view_fragment.getFirst() != null)
            {
               jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, view_fragment.getFirst().getObjectGuid().getObjectId());
               jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, view_fragment.isFirstInView(view_fragment.getFirst().getObjectGuid()));
            }
            if (view_fragment.getLast() != null)
            {
               jsonWriter.keyValue(DwaProtocolVocabulary.LAST, view_fragment.getLast().getObjectGuid().getObjectId());
               jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, view_fragment.isLastInView(view_fragment.getLast().getObjectGuid()));

            }
            // COUNT is written in every case, even when both ends were left out.
            jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, view_fragment.getCount());
         }
         jsonWriter.endObject();
      }
      // Closes the outer object; the inner one was closed just above, which keeps the two calls
      // paired.
      jsonWriter.endObject();
   }

}
