/*
 * Renders the JSON reply to a create request from the model's NEW_OBJECT_GUID and VIEW_FRAGMENT
 * entries. It opens one outer object and writes the success flag and the new object's id. It then
 * writes a nested object with the fragment's first and last ids, its count, and whether those ends
 * are first and last in the view. Finally it writes the fragment's estimated view size and closes
 * the outer object.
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
public class CreateObjectView extends JSONView implements WebConstants.CreateObjectViewDefinition
{
   /**
    * Creates an CreateObjectView.
    *
    * @param messageSource        provides the translator via 'getMessage' method
    * @param viewMode             hint that may or may not be used
    */
   public CreateObjectView(MessageSource messageSource,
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
      Guid new_obj_guid = (Guid) model.get("NEW_OBJECT_GUID");

      // it's the JSON object
      jsonWriter.object();
      jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
      // getObjectId is called without a null check, so a model lacking NEW_OBJECT_GUID ends
      // rendering with a NullPointerException after the outer object has been opened.
      jsonWriter.keyValue(DwaProtocolVocabulary.GUID, new_obj_guid.getObjectId());

      // TARGET_FRAGMENT
      ViewFragment target_view_fragment = (ViewFragment) model.get("VIEW_FRAGMENT");
      jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
      jsonWriter.key(DwaProtocolVocabulary.TARGET_VIEW_FRAGMENT);
      jsonWriter.object();
      // getFirst and getLast are dereferenced directly, so this view needs a fragment that has
      // both ends; the delete view checks them for null instead.
      jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, target_view_fragment.getFirst().getObjectGuid().getObjectId());
      jsonWriter.keyValue(DwaProtocolVocabulary.LAST, target_view_fragment.getLast().getObjectGuid().getObjectId());
      jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, target_view_fragment.getCount());
      jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, target_view_fragment.isFirstInView(target_view_fragment.getFirst().getObjectGuid()));
      jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, target_view_fragment.isLastInView(target_view_fragment.getLast().getObjectGuid()));
      // The nested object must be closed here so that ESTIMATED_VIEW_SIZE is written to the outer
      // object rather than inside TARGET_VIEW_FRAGMENT.
      jsonWriter.endObject();
      // end TARGET_FRAGMENT

      // Estimated number of objects in the target view.
      jsonWriter.keyValue(DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, target_view_fragment.getNumberOfObjects());

      // clean up the JSONWriter
      jsonWriter.endObject();
   }
}
