/*
 * Reports the outcome of a find as a JSON object with three keys always written: whether anything
 * matched, whether the search wrapped, and the found element's object id.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * View renders find result of an invoked method in JSON format.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class FindResultView extends JSONView implements WebConstants.FindResultViewDefinition 
{
	public FindResultView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		FindResult findResult = (FindResult)model.get( "FIND_RESULT" ); 

		jsonWriter.object();
		jsonWriter.key("matched");
		// The matched and wrapped values come straight from the find result, and FIND_RESULT must
		// be present.
		jsonWriter.value(findResult.getMatched());
		jsonWriter.key("wrapped");
		jsonWriter.value(findResult.getWrapped());
		jsonWriter.key("guid");
		Guid found = findResult.getGuid();
		// With no found guid, the null itself is handed to the writer, so the guid key is still
		// written rather than dropped.
		if( found == null )
			jsonWriter.value( found );
		else
			jsonWriter.value(found.getObjectId());
		jsonWriter.endObject();
	}

}
