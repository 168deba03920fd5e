/*
 * Renders the result of moving an object as one JSON object: a success flag, the moved object's
 * id, a nested summary of the source view fragment, then one of the target view fragment, and
 * finally the estimated view size. The three inputs are read from the model under fixed string
 * keys, and each nested summary is built the same way from the fragment's first and last elements.
 * Writes go to the supplied JSONWriter in strict order, and every object() call is matched by an
 * endObject().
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

@ThreadSafe
@Immutable
public class MoveObjectView extends JSONView implements WebConstants.MoveObjectViewDefinition {

    public MoveObjectView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    @Override
    protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // All three model entries must be present, and each fragment must have a first and a last
        // element; a missing one ends rendering with a NullPointerException partway through the
        // output.
        Guid moved = (Guid) model.get("MOVED_OBJECT_GUID");
        ViewFragment targetFragment = (ViewFragment) model.get("TARGET_VIEW_FRAGMENT");
        ViewFragment sourceFragment = (ViewFragment) model.get("SOURCE_VIEW_FRAGMENT");
        
        jsonWriter.object();
        jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
        jsonWriter.keyValue(DwaProtocolVocabulary.GUID, moved.getObjectId());

        // First modified view fragment - source
        jsonWriter.key(DwaProtocolVocabulary.SOURCE_VIEW_FRAGMENT);
        jsonWriter.object();
        jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, sourceFragment.getFirst().getObjectGuid().getObjectId());
        jsonWriter.keyValue(DwaProtocolVocabulary.LAST, sourceFragment.getLast().getObjectGuid().getObjectId());
        jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, sourceFragment.getCount());
        // Each in-view flag is asked about the fragment's own boundary object, so FIRST_IN_VIEW
        // reports on the fragment's first element and LAST_IN_VIEW on its last.
        jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, Boolean.valueOf(sourceFragment.isFirstInView(sourceFragment.getFirst().getObjectGuid())));
        jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, Boolean.valueOf(sourceFragment.isLastInView(sourceFragment.getLast().getObjectGuid())));
        jsonWriter.endObject();
        
        // Second modified view fragment - target
        jsonWriter.key(DwaProtocolVocabulary.TARGET_VIEW_FRAGMENT);
        jsonWriter.object();
        // The target summary repeats the source layout key for key, so a client can read both
        // nested objects the same way.
        jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, targetFragment.getFirst().getObjectGuid().getObjectId());
        jsonWriter.keyValue(DwaProtocolVocabulary.LAST, targetFragment.getLast().getObjectGuid().getObjectId());
        jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, targetFragment.getCount());
        jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, Boolean.valueOf(targetFragment.isFirstInView(targetFragment.getFirst().getObjectGuid())));
        jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, Boolean.valueOf(targetFragment.isLastInView(targetFragment.getLast().getObjectGuid())));
        jsonWriter.endObject();
        
        // Report the estimated total size of the view
        jsonWriter.keyValue(DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, targetFragment.getNumberOfObjects());
        
        jsonWriter.endObject();
    }
}
