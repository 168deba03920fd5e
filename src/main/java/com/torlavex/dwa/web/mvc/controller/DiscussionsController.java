package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;
import com.torlavex.festival.widget.WebConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller responsible for displaying a list of discussions on the details page.
 * This controller is also responsible for displaying the details of an individual discussion.
 * 
 */
@Immutable
@ThreadSafe
@Controller
public class DiscussionsController extends BaseController {

    /**
     * Discussion service held alongside the base-class services; it is final, like the base
     * dependencies.
     */
    private final RmDiscussions rmDiscussions;
    
    public DiscussionsController(final MessageSource messageSource,
                                 final RmCore rmCore,
                                 final RmView rmView,
                                 final RmDiscussions rmDiscussions,
                                 final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
        this.rmDiscussions = rmDiscussions;
    }

    /**
     * This routine retrieves a list of the comments associated with a discussion.
     * This is called from the client when a discussion is expanded to show all of the comments of the 
     * discussion.
     * @param discussionId the discussion id
     * @param objectId the object id of the object on which the discussion was added.
     * @return a list of comments for the given discussion.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getComments(final Guid discussionId, final WebArgumentHandler.UndecoratedGuid objectId) {
        // The discussion and its comments are fetched one by one, so a discussion with n comments
        // costs n + 1 service calls.
        final Discussion discussion  = rmDiscussions.getDiscussion(discussionId);
        // Baseline metadata comes from the document containing the object, not from the object
        // itself.
        final Guid documentGuid = getRmCore().getContainingDocument(objectId.guid);
        final Map<BaselineIndexType, BaselineMetadata> baselineMetadata = getRmCore().getBaselineMetadata(documentGuid);
        final List<Guid> comments = discussion.getComments();
        final Map<Guid, Comment> commentsData = new HashMap<Guid, Comment>();

        // Comments are stored in a map for lookup, while the list keeps their order for display.
        for (final Guid commentGuid : comments) {
            final Comment comment = rmDiscussions.getComment(commentGuid);
            commentsData.put(commentGuid, comment);
        }

        final ModelAndView modelAndView = new ModelAndView(WebConstants.CommentsViewDefinition.VIEW_NAME);
        modelAndView.addObject("BASELINE_METADATA", baselineMetadata);
        // The discussion id is placed under DOCUMENT_GUID; the view reads it by that key.
        modelAndView.addObject("DOCUMENT_GUID", discussionId);
        modelAndView.addObject("COMMENTS_ORDER", comments);
        modelAndView.addObject("COMMENTS_DATA", commentsData);
        return modelAndView;
    }

    /**
     * This is the main work-horse method of this class.
     * @param objectId the object id of the object
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getDiscussions(final WebArgumentHandler.UndecoratedGuid objectId, final Boolean beforeOnly) {
        // The creatable flag is sent even when the discussions cannot be read, so the client can
        // still offer creation.
        final DiscussionPermissions discussionsAccess = getRmCore().getDiscussionPermissions(objectId.guid);
        final boolean creatable = discussionsAccess.isCreatable();
        final boolean readable = discussionsAccess.isReadable();
        final GuidHelper helper = GuidFactory.getGuidTypeHelper(objectId.guid);
        // Database roots and folders never show discussions, whatever their permissions.
        final boolean cannotHaveDiscussions =  helper.isGuidADatabaseRoot(objectId.guid) || helper.isGuidAFolder(objectId.guid);

        final ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsViewDefinition.VIEW_NAME);
        modelAndView.addObject("OBJECT_GUID", objectId);
        modelAndView.addObject("CREATABLE", creatable);
        
        // The discussion list and baseline metadata are loaded only when the object is readable
        // and can hold discussions; otherwise only READABLE=false is sent.
        if (readable && ! cannotHaveDiscussions) {
            final List<Discussion> discs  = rmDiscussions.getDiscussionsOnObject(objectId.guid);
            final Guid documentGuid = getRmCore().getContainingDocument(objectId.guid);
            final Map<BaselineIndexType, BaselineMetadata> baselineMetadata = getRmCore().getBaselineMetadata(documentGuid);
            modelAndView.addObject("READABLE", true);
            modelAndView.addObject("DISCUSSION_DATA", discs);
            modelAndView.addObject("BASELINE_METADATA", baselineMetadata);
            modelAndView.addObject("BASELINE_INDEX", objectId.baselineIndex);
            modelAndView.addObject("BEFORE_ONLY", beforeOnly);
        } else {
            modelAndView.addObject("READABLE", false);
        }
        return modelAndView;
    }
    
    /**
     * This method is responsible for deleting a discussion given the guid of the discussion.
     * @param discussionGuid the guid of the discussion.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView deleteDiscussion (final Guid discussionGuid) {
        // Any failure is returned to the client as an error view carrying the exception, instead
        // of propagating.
        try {
            rmDiscussions.deleteDiscussion(discussionGuid);
            ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsSuccessViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            return modelAndView;
        } catch (final Exception e) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            modelAndView.addObject("EXCEPTION", e);
            return modelAndView;
        }
    }
    
    /**
     * This method is responsible for changing the status of an associated discussion.  It also returns the corresponding 
     * information back to the client.
     * @param objectGuid The Guid used to reference the object
     * @param discussionGuid The guid used to reference the discussion
     * @param status The new status of the discussion
     * @param comment The reason for changing the status
     * @return The success or error to the client via the ModelAndView
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView changeDiscussionStatus(
            final WebArgumentHandler.UndecoratedGuid objectGuid,
            final Guid discussionGuid,
            final String status,
            final String comment) {
        // Transform text to DRML value
        final DrmlValue commentValue = DrmlTransformations.transformPlainTextToDrmlValue(comment);
        
        // Only checked when assertions are enabled; a zero timestamp passes here, unlike in
        // addDiscussion, which requires it to be positive.
        assert objectGuid.baselineIndex != null :  "A baseline index could not be found for this operation"; 
        assert objectGuid.dataTimestamp >= 0 : "An objectDataTimestamp could not be found for this operation";
        
        try {
            // Status matching is exact and case-sensitive; a null status throws inside the try and
            // is returned as an error view.
            if (status.equals("open")){
                rmDiscussions.openDiscussion(discussionGuid, commentValue, objectGuid.baselineIndex, objectGuid.dataTimestamp, objectGuid.guid);
            } else if (status.equals("closed")) {
                rmDiscussions.closeDiscussion(discussionGuid, commentValue, objectGuid.baselineIndex, objectGuid.dataTimestamp, objectGuid.guid);
            } else {
                // With assertions disabled, an unknown status is only logged and the success view
                // is still returned with that status.
                LogSystem.error(getClass(), "Unknown Status Type: {0}", new Object[]{status});
                assert false : status;
            }
                
            ModelAndView modelAndView = new ModelAndView(WebConstants.ChangeDiscussionStatusViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            modelAndView.addObject("STATUS", status);
            return modelAndView;
        } catch (final Exception e) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            modelAndView.addObject("EXCEPTION", e);
            return modelAndView;
        }
    }

    /**
     * This method is responsible for creating a new discussion on an object and associating the newly created discussion
     * and corresponding comment to that object. Upon completion, this method send the appropriate value to the client. 
     * @param objectGuid the guid of the object
     * @param documentGuid the guid of the document
     * @param summary the summary text of the discussion (will be transformed into DrmlValue..)
     * @param comment this is the new comment to associate to the discussion.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView addDiscussion(final WebArgumentHandler.UndecoratedGuid objectGuid, final Guid documentGuid,
                                      final String summary, final String comment) {
        //Transform text to DRML value...
        final DrmlValue summaryDrml = DrmlTransformations.transformPlainTextToDrmlValue(summary);
        final DrmlValue commentDrml = DrmlTransformations.transformPlainTextToDrmlValue(comment);
        
        // The baseline index and timestamp are passed to the service with the new discussion;
        // these checks run only when assertions are enabled.
        assert objectGuid.baselineIndex != null :  "A baseline index could not be found for this operation"; 
        assert objectGuid.dataTimestamp > 0 : "An objectDataTimestamp could not be found for this operation";
        
        try {
            //Get discussion permissions...
            DiscussionPermissions discussionPermission = getRmCore().getDiscussionPermissions(objectGuid.guid);
            
            //if discussion permissions are not readable...
            if (!discussionPermission.isReadable()) {
                //throw an error back to the client...
                ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
                // Here the error view's DISCUSSION_GUID holds the object id, since no discussion
                // exists yet.
                modelAndView.addObject("DISCUSSION_GUID", objectGuid.guid);
                modelAndView.addObject("DWA_ERROR_MESSAGE", WebConstants.DwaErrorMessage.OBJECT_NO_LONGER_READABLE);
                return modelAndView;
            }
            
            final Guid discussionGuid = rmDiscussions.addDiscussionOnObject(
                    objectGuid.guid, summaryDrml, commentDrml,
                    objectGuid.baselineIndex, objectGuid.dataTimestamp);
            
            // Hard-coded permissions for the new discussion.
            String permissions = "mc-";

            ModelAndView modelAndView = new ModelAndView (WebConstants.DiscussionAddViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            modelAndView.addObject("DOCUMENT_GUID", documentGuid);
            modelAndView.addObject("PERMISSIONS", permissions);
            return modelAndView;
        } catch (final Exception e) {
            ModelAndView modelAndView = new ModelAndView (WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", objectGuid.guid);
            modelAndView.addObject("EXCEPTION", e);
            return modelAndView;
        }
    }

    /**
     * This method is responsible for all the logic associated with creating a new comment.
     * @param objectGuid the object that has the discussion added to it.
     * @param discussionGuid the discussion to add the comment to.
     * @param comment the comment content.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView addComment(final WebArgumentHandler.UndecoratedGuid objectGuid, final Guid discussionGuid,
                                   final String comment) {
        final DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(comment);
        
        assert objectGuid.baselineIndex != null :  "A baseline index could not be found for this operation"; 
        assert objectGuid.dataTimestamp >= 0 : "An objectDataTimestamp could not be found for this operation";
        
        try {
            // The object's baseline index and timestamp travel with the comment, and any service
            // failure is returned as an error view.
            rmDiscussions.addCommentToDiscussion(discussionGuid, drmlValue,
                    objectGuid.baselineIndex, objectGuid.dataTimestamp, objectGuid.guid);

            ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsSuccessViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            return modelAndView;
        } catch (final Exception e) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.DiscussionsErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("DISCUSSION_GUID", discussionGuid);
            modelAndView.addObject("EXCEPTION", e);
            return modelAndView;
        }
    }

    /**
     * @return the rm discussions.
     */
    protected RmDiscussions getRmDiscussions() {
        return rmDiscussions;
    }

}
