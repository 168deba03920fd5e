/*
 * Maps discussion requests on objects onto the discussions operations manager of each object's
 * repository, picked by the repository id in the guid and made once per repository by that
 * repository's factory. Discussions read through it become value objects in makeDiscussion, which
 * also hands each of their comments to the identifiable object manager. So getComment can find a
 * comment by guid only after a discussion holding it has been read this way. The same identifiable
 * object manager is given to every operations manager made, and authorship is decided by comparing
 * a discussion's creator with the session's licensed user name.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManagerImpl;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussion;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.impl.vo.discussions.CommentImpl;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionImpl;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Discussions through the discussions manager of each repository's adapter. The comments read with a discussion
 * are kept for the user session, where a comment is found by its guid. Only a discussion's author may close or
 * reopen it.
 */
@ThreadSafe
public class RmDiscussionsImpl implements RmDiscussions {

    /**
     * Shared with every operations manager and holding the comments kept by makeDiscussion.
     */
    private final IdentifiableObjectManagerImpl identifiableObjectManager;
    /**
     * One operations manager per repository id, filled by getManager.
     */
    private final ConcurrentHashMap<String, ServerDiscussions.DiscussionsOperationManager> managers =
        new ConcurrentHashMap<String, ServerDiscussions.DiscussionsOperationManager>();

    public RmDiscussionsImpl(IdentifiableObjectManagerImpl identifiableObjectManager) {
        this.identifiableObjectManager = identifiableObjectManager;
    }

    public List<Discussion> getDiscussionsOnObject(Guid object) {
        List<Discussion> discussions = new ArrayList<Discussion>();
        // Each discussion costs a further comments lookup in makeDiscussion; an object with no
        // discussions yields an empty list.
        for (CacheableDiscussion discussion : getManager(object).getDiscussions(object)) {
            discussions.add(makeDiscussion(discussion));
        }
        return discussions;
    }

    public Discussion getDiscussion(Guid discussion) {
        return makeDiscussion(getManager(discussion).getDiscussion(discussion));
    }

    /**
     * @throws InternalException INVALID_GUID for a comment of no discussion the session has read
     */
    public Comment getComment(Guid comment) {
        // Finds only comments kept by makeDiscussion; a guid kept for another kind of object fails
        // the cast with a ClassCastException rather than the INVALID_GUID error.
        CacheableComment cacheableComment = (CacheableComment) identifiableObjectManager.get(comment);
        if (cacheableComment == null) {
            throw new InternalException(InternalException.Reason.INVALID_GUID, comment);
        }
        return new CommentImpl(cacheableComment.getGuid(), cacheableComment.getCreatedBy(),
                cacheableComment.getCreatedOn(), cacheableComment.getLastModifiedBy(),
                cacheableComment.getLastModifiedOn(), cacheableComment.getContainingModuleVersion(),
                cacheableComment.isContainingModuleVersionCurrentAtCreation(), cacheableComment.getCommentBody());
    }

    public Guid addDiscussionOnObject(Guid object, DrmlValue summary, DrmlValue firstComment,
            BaselineIndexType baselineIndex, long objectDataTimestamp) {
        return getManager(object).addDiscussion(object, summary, firstComment, baselineIndex);
    }

    public void deleteDiscussion(Guid discussion) {
        getManager(discussion).deleteDiscussion(discussion);
    }

    public void openDiscussion(Guid discussion, DrmlValue comment, BaselineIndexType baselineIndex,
            long dataTimestamp, Guid object) {
        // Reopening and closing share setDiscussionClosed and differ only in the flag, false here
        // and true in closeDiscussion; the comment and baseline index are passed on with it.
        getManager(discussion).setDiscussionClosed(discussion, false, comment, baselineIndex);
    }

    public void closeDiscussion(Guid discussion, DrmlValue comment, BaselineIndexType baselineIndex,
            long dataTimestamp, Guid object) {
        getManager(discussion).setDiscussionClosed(discussion, true, comment, baselineIndex);
    }

    public void addCommentToDiscussion(Guid discussion, DrmlValue comment, BaselineIndexType baselineIndex,
            long dataTimestamp, Guid object) {
        getManager(discussion).addComment(discussion, comment, baselineIndex);
    }

    /**
     * An object has discussions, as seen from a baseline, if one was raised in the baseline's version or before;
     * seen from the live document (no baseline), if it has any.
     */
    public Map<Guid, Boolean> getDiscussionsExistsIndicator(Guid liveDocument, List<Guid> liveObjects,
            BaselineIndexType pruneToBaselineIndex) {
        Map<Guid, Boolean> indicators = new HashMap<Guid, Boolean>();
        for (Guid object : liveObjects) {
            boolean exists = false;
            // Each object's manager is looked up by its own guid, so the live objects may lie in
            // different repositories; an object with no discussions maps to false.
            for (CacheableDiscussion discussion : getManager(object).getDiscussions(object)) {
                // The flags are ORed over all discussions. With baseline index 3, discussions
                // raised in module versions 5 and 2 give false and then true, so the object maps
                // to true; with only version 5 it maps to false.
                exists |= pruneToBaselineIndex == null
                        || discussion.getContainingModuleVersion().intValue() <= pruneToBaselineIndex.intValue();
            }
            indicators.put(object, exists);
        }
        return indicators;
    }

    /**
     * The discussion with its comments, which are kept for the session.
     */
    private Discussion makeDiscussion(CacheableDiscussion discussion) {
        List<Guid> comments = new ArrayList<Guid>();
        // Comments are fetched through the manager of the discussion's own repository.
        for (CacheableComment comment : getManager(discussion.getGuid()).getComments(discussion.getGuid())) {
            // Keeping each comment is what lets getComment resolve its guid later.
            identifiableObjectManager.keep(comment);
            comments.add(comment.getGuid());
        }
        // A discussion with no recorded creator has no author, so isAuthor is false.
        boolean isAuthor = discussion.getCreatedBy() != null
                && discussion.getCreatedBy().equals(UserSession.getUserSessionContext().getLicensedUsername());
        return new DiscussionImpl(discussion.getGuid(), discussion.getCreatedBy(), discussion.getCreatedOn(),
                discussion.getLastModifiedBy(), discussion.getLastModifiedOn(), discussion.getContainingModuleVersion(),
                discussion.isContainingModuleVersionCurrentAtCreation(), isAuthor, comments, discussion.getSummary(),
                discussion.isClosed());
    }

    /**
     * The discussions manager of the guid's repository, made once.
     */
    private ServerDiscussions.DiscussionsOperationManager getManager(Guid guid) {
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(guid);
        ServerDiscussions.DiscussionsOperationManager manager = managers.get(repositoryId);
        if (manager == null) {
            // Calling putIfAbsent and then get leaves one manager per repository under concurrent
            // calls; the factory may run more than once, and only the first stored manager is
            // used.
            managers.putIfAbsent(repositoryId, ServerInterfaceFactory.getFactory(repositoryId)
                    .makeDiscussionsOperationManager(repositoryId, identifiableObjectManager));
            manager = managers.get(repositoryId);
        }
        return manager;
    }
}
