/*
 * Renders the JSON reply to a copy request from two model entries: the copied object's Guid and
 * the target ViewFragment. It writes one outer object containing the copied id picked from the
 * fragment, a success flag, the Guid's id, a nested object with the fragment's bounds and count,
 * and the estimated view size. Each object() call must be closed by a matching endObject(),
 * innermost first.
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
public class CopyObjectView extends JSONView implements WebConstants.CopyObjectViewDefinition
{

   /**
    * Passes both arguments to JSONView unchanged; the class adds no fields, so an instance keeps
    * no per-request state.
    */
   public CopyObjectView(MessageSource messageSource,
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
      Guid copy_obj_guid = (Guid) model.get("COPIED_OBJECT_GUID");
      // Both casts throw ClassCastException if the model holds another type. A missing entry
      // yields null, which fails at its first dereference.
      ViewFragment target_view_fragment = (ViewFragment) model.get("TARGET_VIEW_FRAGMENT");

      // it's the JSON object
      jsonWriter.object();

      final Guid previous_object_guid = target_view_fragment.getFirst().getObjectGuid();
      // COPIED_GUID is the fragment's first object when that object is first in the whole view;
      // otherwise it is the object getAfter returns for it, that is, the next object.
      if (target_view_fragment.isFirstInView(previous_object_guid))
         jsonWriter.keyValue(DwaProtocolVocabulary.COPIED_GUID, previous_object_guid.getObjectId());
      else
         jsonWriter.keyValue(DwaProtocolVocabulary.COPIED_GUID, target_view_fragment.getAfter(previous_object_guid).getObjectGuid().getObjectId());

      // Success is passed as the String "true", while the in-view flags below are booleans.
      jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
      jsonWriter.keyValue(DwaProtocolVocabulary.GUID, copy_obj_guid.getObjectId());

      // TARGET_FRAGMENT
      jsonWriter.key(DwaProtocolVocabulary.TARGET_VIEW_FRAGMENT);
      jsonWriter.object();
      jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, target_view_fragment.getFirst().getObjectGuid().getObjectId());
      jsonWriter.keyValue(DwaProtocolVocabulary.LAST, target_view_fragment.getLast().getObjectGuid().getObjectId());
      jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, target_view_fragment.getCount());
      jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, target_view_fragment.isFirstInView(target_view_fragment.getFirst().getObjectGuid()));
      jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, target_view_fragment.isLastInView(target_view_fragment.getLast().getObjectGuid()));
      jsonWriter.endObject();
      // end TARGET_FRAGMENT

      // Estimated number of objects in the target view.
      jsonWriter.keyValue(DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, target_view_fragment.getNumberOfObjects());

      // clean up the JSONWriter
      jsonWriter.endObject();
   }
}
