package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.core.TreeViewDefinition;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import java.util.List;
import java.util.Map;

/**
 * The core services on a repository: its tree of folders, projects and documents, the attribute values of an
 * object, links, baselines, and locking and writing a value.
 */
public interface RmCore {

    Guid getRootGuid(Urn repositoryUrn);

    AttributeValueList getAllAttributeValues(Guid hierarchyObject);

    AttributeValue getAttributeValue(Guid hierarchyObject, Guid attrDefGuid);

    /**
     * The internal links (in-links first) and external links of an object.
     */
    Pair<List<InternalLinkContent>, List<ExternalLinkContent>> getLinkEndpoints(Guid objectGuid);

    boolean isSoftDeleted(Guid objectGuid);

    DiscussionPermissions getDiscussionPermissions(Guid hierarchyObjectGuid);

    /**
     * The node of the given root, alone.
     */
    NodeResults<TreeNode> getTreeRoot(TreeViewDefinition definition, Guid rootGuid);

    /**
     * The children of a container, or the baselines of a document.
     */
    NodeResults<TreeNode> getChildren(AppliedViewId treeAppliedViewId, Guid parentGuid);

    /**
     * Takes the applied view id of a child list, not the tree's id that getChildren takes.
     */
    NodeResults<TreeNode> getMoreChildren(AppliedViewId childListAppliedViewId, int startIndex);

    Guid getContainingDocument(Guid object);

    TreeViewDefinition getDefaultTreeViewDefinition();

    Guid getGuid(Urn urn);

    Urn getUrn(Guid guid);

    /**
     * One metadata entry per baseline index of the document.
     */
    Map<BaselineIndexType, BaselineMetadata> getBaselineMetadata(Guid documentGuid);

    BaselineMetadata getBaselineMetaDataFromLive(Guid baselineGuid);

    List<TreeNode> getProjects(Guid object);

    /**
     * A lock is taken on an object and an attribute definition together.
     */
    LockStatus lockObject(Guid hierarchyObject, Guid attributeDefinition);

    /**
     * Only the object is named, so the release is not tied to the attribute given to lockObject.
     */
    LockStatus releaseLock(Guid hierarchyObject);

    /**
     * Changes the value; the caller releases the lock afterwards.
     */
    void writeValueAndUnlock(DrmlValue newValue, Guid hierarchyObject, Guid attributeDefinition);

    /**
     * Reads the lock state without taking or changing a lock.
     */
    LockStatus getLockStatus(Guid hierarchyObject);
}
