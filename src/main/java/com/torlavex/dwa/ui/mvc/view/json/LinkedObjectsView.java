/*
 * Renders a single JSON object of the form {"source": …, "target": …} from a pair of Guids in the
 * model, writing the object id of each.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class LinkedObjectsView extends JSONView implements WebConstants.LinkedObjectsViewDefinition {

	public LinkedObjectsView (MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}
	
	/**
	 * Writes the source and target object ids of the {@link Pair} of {@link Guid} in the model.
	 */
	@SuppressWarnings("unchecked")
	protected void renderMergedOutputModel (JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {		
		// If the model lacks this entry, sourceTarget is null and the getFirst call below throws
		// NullPointerException; the generic cast is unchecked.
		Pair<Guid, Guid> sourceTarget = (Pair<Guid, Guid>)model.get("SOURCE_TARGET_PAIR");
		// Each key must be followed by its value between object and endObject, so the writer emits
		// one flat object.
		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.SOURCE);
		jsonWriter.value(sourceTarget.getFirst().getObjectId());
		jsonWriter.key(DwaProtocolVocabulary.TARGET);
		jsonWriter.value(sourceTarget.getSecond().getObjectId());
		jsonWriter.endObject();
	}
}
