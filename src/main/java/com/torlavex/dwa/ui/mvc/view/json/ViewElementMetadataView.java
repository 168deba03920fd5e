/*
 * Renders a JSON object that maps each view element's object id to its paragraph number, taken
 * from the list stored in the model under "VIEW_ELEMENTS". For example, elements with ids a and b
 * at paragraphs 3 and 7 give the keys a and b with the values 3 and 7.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class ViewElementMetadataView extends JSONView implements WebConstants.CopyObjectViewDefinition {

    public ViewElementMetadataView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    @Override
    protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        @SuppressWarnings("unchecked")
        List<ViewElement> viewElements = (List<ViewElement>) model.get( "VIEW_ELEMENTS" );

        jsonWriter.object();

        // The list itself must be present, since iterating a null list throws; null entries inside
        // it are skipped and add no key.
        for (ViewElement elem : viewElements) {
            if (elem != null) {
                jsonWriter.key( elem.getObjectGuid().getObjectId() );
                jsonWriter.value(elem.getParagraphNumber());
            }
        }
        jsonWriter.endObject();
    }
}
