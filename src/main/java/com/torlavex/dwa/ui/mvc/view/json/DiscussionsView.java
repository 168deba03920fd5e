/*
 * Lists the discussions attached to an object as a JSON object carrying the object's id, whether
 * the user may create discussions, and a "discs" array. When the model marks the discussions
 * readable, renderMergedOutputModel gathers the conversion context, baseline data and filter flag
 * from the model. It hands them to writeDiscussionList, which checks each discussion against the
 * baseline index and has addDiscussionToWriter write it. Otherwise the array is empty. Each entry
 * carries dates, a baseline label, a comment count, a status, a plain-text summary and a
 * three-character permissions string.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.mvc.view.DiscussionsViewHelper;
import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;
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
 * Document Discussions view class returns list of document discussions in json format.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class DiscussionsView extends JSONView implements WebConstants.DiscussionsViewDefinition
{
	public DiscussionsView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception
	{
        // READABLE and CREATABLE must both be present, since they are unboxed below and a null
        // would fail.
        Boolean readable = ( Boolean ) model.get( "READABLE" );
        Boolean creatable = ( Boolean ) model.get( "CREATABLE" );
        WebArgumentHandler.UndecoratedGuid objectGuid = ( WebArgumentHandler.UndecoratedGuid ) model.get( "OBJECT_GUID" );

        jsonWriter.object();
        // The original form of the undecorated guid is echoed back unchanged.
        jsonWriter.key( "objectId" ).value( objectGuid.original );
        jsonWriter.key( "allowCreation" ).value( creatable.booleanValue() );
        // Only the key is written here; each branch below supplies exactly one array value for it.
        jsonWriter.key( "discs" );
        
        if (readable)
        {
	        // Requires a current user session, whose locale goes into the conversion context.
	        DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext( DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS, UserSession.getUserSessionContext().getLocale() );
            
	        // An omitted beforeOnly means false.
	        Boolean thisAndBeforeOnly = Boolean.TRUE.equals( model.get( "BEFORE_ONLY" ) );
	        		
	        Map<BaselineIndexType, BaselineMetadata> baselineMetadata = 
	        		( Map<BaselineIndexType, BaselineMetadata> ) model.get( "BASELINE_METADATA" );
	        
	        // BASELINE_INDEX may be absent. BASELINE_METADATA is passed through to
	        // DiscussionsViewHelper for the baseline label.
	        BaselineIndexType baselineIndex = (BaselineIndexType) model.get( "BASELINE_INDEX" );
	        
	        // Get the list of discussions
	        List<Discussion> discussions =  (List<Discussion>) model.get( "DISCUSSION_DATA" );	
	
	        // Write the list of discussions
	        writeDiscussionList( jsonWriter,  discussions, conversionContext, baselineMetadata, baselineIndex, thisAndBeforeOnly, creatable );
        }
        else
        {
        	// Unreadable discussions still yield an empty "discs" array, so the response keeps the
        	// same shape.
        	jsonWriter.array().endArray();
        }
        jsonWriter.endObject();
	}

	/**
	 * Writes discussions as a JSON array. The list must be non-null; a null baseline index (an object given
	 * without one) counts every discussion as not after it.
	 */
	protected void writeDiscussionList(JSONWriter jsonWriter,
									   List<Discussion> discussions, 
									   DrmlToXhtmlContext conversionContext,
									   Map<BaselineIndexType, BaselineMetadata> baselineMetadata,
									   BaselineIndexType guidBaselineIndex,
									   boolean thisAndBeforeOnly,
									   boolean mayAddComments) throws Exception 
	{
		// render result document as JSON
        jsonWriter.array();
        for( Discussion instance : discussions ) 
        {
        	// For discussions to be added
        	// the creation version of discussion is before or equal the baseline in the tree node.
        	int createdAtVersion = instance.getCreatedAtVersion().intValue();
        	// With baseline index 5, a discussion created at version 3 or 5 is not after the
        	// baseline, while one created at 7 is. getCreatedAtVersion must not return null.
        	boolean createdAtVersionNotAfterBaseline = null == guidBaselineIndex || createdAtVersion <= guidBaselineIndex.intValue();
        	
        	// When only this baseline and earlier are wanted, the version-7 discussion is skipped.
        	// Otherwise it is listed but loses the comment right.
        	if (thisAndBeforeOnly && !createdAtVersionNotAfterBaseline)
        		continue;
        	
        	// The comment right needs both that the discussion is not after the baseline and that
        	// the user may create discussions.
        	addDiscussionToWriter(jsonWriter, instance,
					conversionContext, baselineMetadata,
					createdAtVersionNotAfterBaseline && mayAddComments);
        }
        jsonWriter.endArray();
	}

	private void addDiscussionToWriter(JSONWriter jsonWriter,
			Discussion discussion, DrmlToXhtmlContext conversionContext,
			Map<BaselineIndexType, BaselineMetadata> baselineMetadata,
			boolean mayAddComments) throws JSONException,
			XMLStreamException, UnsupportedEncodingException {

		jsonWriter.object();
		// A new SimpleDateFormat is made per call because that class holds mutable state and this
		// view is shared across requests. It uses the JVM default time zone and writes the offset
		// like +0100, with no colon.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
		
		jsonWriter.key( "discussionId" ).value( discussion.getGuid().getObjectId() );
		jsonWriter.key( "author" ).value( discussion.getCreatedByUserName() );
		jsonWriter.key( "dateTime" ).value( dateFormat.format( discussion.getCreatedOn() ) );
		jsonWriter.key( "lastCommentDate" ).value( dateFormat.format( discussion.getLastModifiedOn() ) );
		
		// DiscussionsViewHelper builds the baseline label from the discussion, the baseline
		// metadata and the message source.
		String documentVersion = DiscussionsViewHelper.formatDocumentVersion( discussion, baselineMetadata, getMessageSource() );
		
		jsonWriter.key( "baseline" ).value( documentVersion );
		// A null comment list counts as zero comments.
		int commentCount = discussion.getComments() == null ? 0 : discussion.getComments().size();

		jsonWriter.key( "commentsCount" ).value( commentCount );
		jsonWriter.key( "status" ).value( discussion.isClosed() ? "closed" : "open" );
		
		// The summary is converted to a plain-text string before it is written.
		String summary =  DrmlTransformations.transformValueToPlainTextString( discussion.getSummary()  );
		jsonWriter.key( "summary" ).value( summary );
		
		String canChangeStatusString = discussion.canChangeStatus() ? 
				"m" :
				"-";
		String canAddCommentsString = mayAddComments ? 
				"c" :
				"-";
		
		// The string has three positions: m if the status may be changed, c if comments may be
		// added, and a last position that is always a dash. For example, status change allowed but
		// comments not gives "m--".
		jsonWriter.key( "permissions" ).value( 
				canChangeStatusString + canAddCommentsString + "-" );
		
		jsonWriter.endObject();
	}

}
