package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.mvc.view.DiscussionsViewHelper;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.widget.WebConstants;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * <p>
 * This class returns the JSON view to the browser page providing comments
 * information regarding a particular change discussion.
 * </p>
 */
@Immutable
@ThreadSafe
public class CommentsView extends DWAJSONView
	implements WebConstants.CommentsViewDefinition
{
	//
	// PUBLIC CONSTRUCTORS
	//

	/**
	 * <p>
	 * This constructor creates the JSON view for comments.  This view is responsible for writing out
	 * such information in a validated format.
	 * </p>
	 * <p>
	 * Data in this view is provided via the model using the following keys:
	 * <ul>
	 * <li><tt>COMMENTS_DATA</tt>: The comments map from a the most recent threads operation.  Uses keys of type
	 * <tt>Guid</tt> and values of type <tt>Comment</tt>.</li>
	 * <li><tt>COMMENTS_ORDER</tt>: The comments order from the most recent threads operation.</li>
	 * <li><tt>BASELINE_METADATA</tt>: The baseline metadata associated with the discussion.</li>
	 * <li><tt>DOCUMENT_GUID</tt>: The document ID.</li>
	 * </ul>
	 * </p>
	 * @param messageSource The message handler object for this view.
	 * @param viewMode The view mode to use when rendering this JSON.
	 */
	
	public CommentsView (MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource,viewMode);
	}

	//
	// OVERRIDDEN METHODS
	//

	@Override
	protected void renderMergedOutputModel(	JSONWriter i_writer,
											Map i_modelMap,
											HttpServletRequest i_request,
											HttpServletResponse i_response)
		throws Exception
	{
	
		DrmlToXhtmlContext  conversionContext =
					new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
										   UserSession.getUserSessionContext().getLocale());
		
		@SuppressWarnings("unchecked")
		Map<BaselineIndexType, BaselineMetadata> baselineMetadata = 
			(Map<BaselineIndexType, BaselineMetadata>) i_modelMap.get("BASELINE_METADATA");
		
		// The value under DOCUMENT_GUID is used as the discussion id in the output.
		Guid discussionId = (Guid) i_modelMap.get("DOCUMENT_GUID");
		@SuppressWarnings("unchecked")
		List<Guid> comments = (List<Guid>) i_modelMap.get("COMMENTS_ORDER");
		@SuppressWarnings("unchecked")
		Map<Guid, Comment> commentsData = (Map<Guid, Comment>) i_modelMap.get("COMMENTS_DATA");
		
			i_writer
				.object()
					.key("discussionId")
						.value(discussionId.getObjectId())
					.key("success")
						.value("true")
					.key("commentsArray")
					.array();
						
		// A new formatter per render is needed because SimpleDateFormat is not thread-safe and the
		// view is shared. The pattern gives a numeric offset, e.g. 2000-01-02T03:04:05+0000.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		// Output order follows COMMENTS_ORDER rather than the map order; both must be present.
		for (Guid commentGuid : comments)
		{
			// A guid absent from the data map gives null, which fails inside addCommentToWriter.
			Comment comment = commentsData.get(commentGuid);
			addCommentToWriter(i_writer, 
							   comment,
							   conversionContext,
							   dateFormat,
							   baselineMetadata);
		}
		
		i_writer
					.endArray()
				.endObject();
		
		return;
	} // End renderMergedOutputModel()

	//
	// PRIVATE METHODS
	//

	private void addCommentToWriter (JSONWriter i_writer,
									 Comment i_comment,
							   		 DrmlToXhtmlContext i_conversionContext,
									 SimpleDateFormat i_dateFormat,
									 Map<BaselineIndexType, BaselineMetadata> i_baselineMetadata)
		throws JSONException, XMLStreamException, UnsupportedEncodingException
	{
		// Comment bodies are reduced to plain text. The baseline label is derived from the comment
		// and the baseline map.
		i_writer
						.object()
						
							.key("comment")
								.value(DrmlTransformations.transformValueToPlainTextString(i_comment.getCommentBody()))
								
							.key("author")
								.value(i_comment.getCreatedByUserName())
								
							.key("dateTime")
								.value(i_dateFormat.format(i_comment.getCreatedOn()))
								
							.key("baseline")
								.value(DiscussionsViewHelper.formatDocumentVersion(i_comment,
																				   i_baselineMetadata,
																				   super.getMessageSource()))
													
						.endObject(); // End object()
		
		return;
	} // End addCommentToWriter()

}
