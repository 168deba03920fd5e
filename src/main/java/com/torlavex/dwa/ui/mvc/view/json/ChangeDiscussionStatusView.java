package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * <p>
 * This view is a really simple JSON view which is used to notify the browser that
 * the change discussion status has been updated.
 * </p>
 */
@Immutable
@ThreadSafe
public class ChangeDiscussionStatusView extends JSONView
	implements WebConstants.ChangeDiscussionStatusViewDefinition
{
	//
	// PUBLIC CONSTRUCTOR
	//
	
	/**
	 * <p>
	 * This constructor creates the view with the given message source and view mode.
	 * </p>
	 */
	public ChangeDiscussionStatusView (MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}
	
	//
	// OVERRIDDEN METHODS
	//

	@Override
	protected void renderMergedOutputModel (JSONWriter jsonWriter,
											Map modelMap,
											HttpServletRequest request,
											HttpServletResponse response)
		throws Exception
	{
		// Both keys must be present: a null guid or status throws while the JSON is being written.
		Guid discussionGuid = (Guid) modelMap.get("DISCUSSION_GUID");
		String status = (String) modelMap.get("STATUS");
		
		// The reported status is the opposite of the one in the model: "open" yields "closed", and
		// any other value yields "open".
		jsonWriter
			.object()
				.key("discussionId")
					.value(discussionGuid.getObjectId())
				.key("status")
					.value(status.equals("open") ? "closed" : "open")
				.key("success")
					.value("true")
			.endObject()
			; // End json writing
	
		return;
	} // End renderMergedOutputModel() 

} // End class ChangeDiscussionStatusView
