/*
 * Resolves GUIDs and URNs through the data model finder and turns the hierarchy objects it returns
 * into value objects: attribute value lists, internal and external link contents, browsing tree
 * nodes, discussion permissions, baseline metadata and lock statuses. The only state is the two
 * collaborators set at construction, so every call starts from a fresh lookup. Tree browsing
 * begins with getTreeRoot, which returns one node whose GUID also serves as the applied view id.
 * It continues with getChildren, which lists a document's non-deleted baselines or any other
 * object's non-deleted children. Baseline names are read from the live document's baseline
 * metadata, matched by GUID version.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueListImpl;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.DocumentTreeNodeImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ExternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.InternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.LockStatusImpl;
import com.torlavex.festival.rmservices.impl.vo.core.NodeResultsImpl;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeImpl;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.impl.vo.view.TreeAppliedViewIdImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.core.TreeViewDefinition;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of The RM Core Services
 */
@ThreadSafe
@Immutable
public class RmCoreImpl implements RmCore {

  /**
   * Source of every lookup: hierarchy objects by GUID, root GUIDs, data model utilities per GUID
   * or URN, and the last-modified attribute definition GUIDs.
   */
  private final DataModelFinder dataModelFinder;
  /**
   * Builds AttributeValue objects for a node and converts date attribute strings to long
   * timestamps for tree nodes.
   */
  private final RmServicesCommons rmServicesCommons;

  /**
   * Constructor 
   * @param dataModelFinder dataModelFinder
   * @param rmServicesCommons rmServicesCommons
   */
  public RmCoreImpl(DataModelFinder dataModelFinder, RmServicesCommons rmServicesCommons) {

    this.dataModelFinder = dataModelFinder;
    this.rmServicesCommons = rmServicesCommons;
  }

  
  /**
   * {@inheritDoc}
   */
  public Guid getRootGuid(Urn repositoryUrn) {
    return this.dataModelFinder.getRootGuid(repositoryUrn);
  }

  /**
   * {@inheritDoc}
   */
  public AttributeValueList getAllAttributeValues(Guid hierarchyObject) {

    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObject);

    // Both soft and hard deletion count as deleted, and the flag is reported whether or not the
    // caller may read the node.
    boolean deleted = node.isSoftDeleted() || node.isHardDeleted();
    boolean isBaselinedDocument =
      node.getKind().getBaseType() == Kind.KindType.BASELINE;

    // A node the user cannot read still yields a list, but an empty one, with the deleted and
    // baseline flags filled in so callers can tell its state without seeing values.
    if (node.getUserPermissions().isReadable()) {
      List<AttributeValue> namedValues = new ArrayList<AttributeValue>();

      // we have to use the specialized kind for this
      Kind kind = node.getSpecializedKind();
      // One AttributeValue per definition of the specialized kind, in the iteration order of the
      // definitions collection.
      Collection<AttributeDefinition> attrs = kind.getAttributeDefinitions();
      for (AttributeDefinition ad : attrs) {
        AttributeValue nav = this.rmServicesCommons.makeAttributeValue(node, ad);
        namedValues.add(nav);
      }
      return new AttributeValueListImpl(namedValues, deleted,
          isBaselinedDocument);
    }


    List<AttributeValue> empty = Collections.emptyList();
    return new AttributeValueListImpl(empty, deleted, isBaselinedDocument);
  }

  /**
   * {@inheritDoc}
   */
  public AttributeValue getAttributeValue(Guid hierarchyObject,
      Guid attrDefGuid) {
    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObject);
    // Unlike getAllAttributeValues, this passes the definition GUID and performs no readability
    // check here.
    return this.rmServicesCommons.makeAttributeValue(node, attrDefGuid);
  }

  /**
   * {@inheritDoc}
   */
  public Pair<List<InternalLinkContent>, List<ExternalLinkContent>> getLinkEndpoints(
      Guid objectGuid) {

    HierarchyObject node = this.dataModelFinder.findHierarchyObject(objectGuid);
    // Internal links come first, with IN before OUT. External links follow in the same direction
    // order.
    try {
      List<InternalLinkContent> internalLinkContentList =
        makeInternalLinkContentFromHierarchyObject(node);
      List<ExternalLinkContent> externalLinkContentList =
        makeExternalLinkContentFromHierarchyObject(node);

      return new Pair<List<InternalLinkContent>, List<ExternalLinkContent>>(
          internalLinkContentList, externalLinkContentList);
    } catch (DataModelException e) {
      // An OBJECT_NOT_FOUND raised while building either list gives a pair of two nulls rather
      // than empty lists, so callers must check for null.
      if (DataModelException.Reason.OBJECT_NOT_FOUND.equals(e.getReason())) {
        return new Pair<List<InternalLinkContent>, List<ExternalLinkContent>>(
            null, null);
      } // else
      // Any other reason is rethrown unchanged.
      throw e;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSoftDeleted(Guid objectGuid) {
    HierarchyObject node = this.dataModelFinder.findHierarchyObject(objectGuid);

    // A missing object is reported as an exception rather than as false.
    if (null == node) {
      throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND,
          objectGuid);
    }

    return node.isSoftDeleted();

  }

  /**
   * Both link sets are converted relative to this object's GUID, so each entry describes the
   * object at the far end of the link.
   */
  private List<InternalLinkContent> makeInternalLinkContentFromHierarchyObject(
      HierarchyObject object) 
  {

    List<InternalLinkContent> linkContentList =
      new ArrayList<InternalLinkContent>();

    Collection<Link> inLinks = object.getInLinks();
    Collection<Link> outLinks = object.getOutLinks();

    linkContentList.addAll(
        createInternalLinkContent(inLinks, LinkContent.Direction.IN, 
            object.getGuid()));
    linkContentList.addAll(createInternalLinkContent(outLinks,
        LinkContent.Direction.OUT, object.getGuid()));

    return linkContentList;
  }

  private List<InternalLinkContent> createInternalLinkContent(
      Collection<Link> linkObjects, LinkContent.Direction linkDirection, 
      Guid sourceGuid) 
  {

    List<InternalLinkContent> linkContentList =
      new ArrayList<InternalLinkContent>();

    for (Link link : linkObjects) {
      boolean isEcho = link.isEcho();
      // The endpoint opposite the source is loaded in full so its document, number and baseline
      // state can be read.
      Guid targetGuid = link.getOppositeGuid(sourceGuid);
      HierarchyObject targetNode = 
        this.dataModelFinder.findHierarchyObject(targetGuid);
      InternalLinkContent linkContent =
        createLinkContentFromEndpoint(targetNode, linkDirection, isEcho);
      linkContentList.add(linkContent);
    }

    return linkContentList;
  }

  private InternalLinkContent createLinkContentFromEndpoint(
      HierarchyObject linkEndpoint,
      LinkContent.Direction linkDirection, boolean isEcho) 
  {

    // The endpoint's container is cast to Document, so the endpoint must sit directly inside a
    // document or baseline, or a ClassCastException follows.
    Document document = (Document) linkEndpoint.getContainer();
    Guid documentGuid = document.getGuid();
    String documentName = document.getPrimaryAttribute();
    int absoluteNumber = linkEndpoint.getAbsoluteNumber();

    String baselineName = null;
    // baselineName stays null for a live document. For a baselined one it is found through the
    // live document's metadata.
    if (document.isBaselined()) {
      BaselineMetadata metaData =
        getBaselineMetaDataFromLive(document.getGuid());
      baselineName = metaData.getName();
    }

    Guid targetGuid = linkEndpoint.getGuid();
    return new InternalLinkContentImpl(absoluteNumber, documentName, documentGuid,
          linkDirection, targetGuid, isEcho, baselineName);
  }

  /**
   * {@inheritDoc}
   */
  public DiscussionPermissions getDiscussionPermissions(Guid hierarchyObjectGuid) {

    // All three permissions start false, and removable is never set to true in this method.
    boolean readable = false;
    boolean creatable = false;
    boolean removable = false; // special permission not used for start

    // A null GUID yields all-false permissions without any lookup.
    if (hierarchyObjectGuid == null) {
      return new DiscussionPermissions(readable, creatable, removable);
    }

    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObjectGuid);
    // A missing or unreadable node leaves readable and creatable false.
    if (node != null && node.getUserPermissions().isReadable()) {
      readable = true;
      Kind kind = node.getKind();
      Document docNode = null;
      switch (kind.getBaseType()) {
      // For an information object, the owning live document is found through its container. A
      // baseline container is mapped to its live document.
      case INFORMATION_OBJECT:
        HierarchyObject container = node.getContainer();
        if (container.getKind().getBaseType().equals(Kind.KindType.DOCUMENT)) {
          docNode = (Document) container;
        } else if (container.getKind().getBaseType()
            .equals(Kind.KindType.BASELINE)) {
          Guid docNodeGuid = ((Document) container).getLiveDocument();
          docNode =
            (Document) this.dataModelFinder.findHierarchyObject(docNodeGuid);
        } else {
          // A container that is neither a document nor a baseline is treated as an error, not as a
          // denial.
          throw new InternalException(
              InternalException.Reason.DISCUSSION_OBJECT_ERROR);
        }
        creatable = true;
        break;

      case DOCUMENT:
        docNode = (Document) node;
        creatable = true;
        break;

      case BASELINE:
        Guid docNodeGuid = ((Document) node).getLiveDocument();
        docNode =
          (Document) this.dataModelFinder.findHierarchyObject(docNodeGuid);
        creatable = true;
        break;

      // Any other base type leaves creatable false, so only the three kinds above can start
      // discussions.
      default:
        creatable = false;

      }

      // The kind-based answer is narrowed by the live document's own setting. If the live document
      // lookup returned null, creatable stays true.
      if (creatable && docNode != null) {
        creatable = docNode.mayCreateDiscussions();
      }
    }

    return new DiscussionPermissions(readable, creatable, removable);
  }

  /**
   * {@inheritDoc}
   */
  public NodeResults<TreeNode> getTreeRoot(TreeViewDefinition definition,
      Guid rootGuid) {
    // For now support for specifying treeViewDefinition is not implemented.

    if (null == rootGuid) {
      // A null root is rejected before any lookup.
      throw new InternalException(InternalException.Reason.INVALID_GUID,
          "rootGuid as null");
    }
    NodeResultsImpl<TreeNode> results = new NodeResultsImpl<TreeNode>();

    HierarchyObject hierarchyObject =
      this.dataModelFinder.findHierarchyObject(rootGuid);

    // A soft-deleted root raises OBJECT_DELETED instead of returning an empty result.
    if (hierarchyObject.isSoftDeleted()) {
      throw new DataModelException(DataModelException.Reason.OBJECT_DELETED,
          hierarchyObject.getGuid());
    }

    // The result always holds exactly this one node, so the estimated total size is 1.
    TreeNode node = makeTreeNode(hierarchyObject);
    List<TreeNode> children = new ArrayList<TreeNode>();
    children.add(node);
    results.setNodes(children);
    results.setEstimatedTotalSize(children.size());
    // The AppliedView Id is the same guid as that of the Tree Root
    AppliedViewId treeAppliedViewId = new TreeAppliedViewIdImpl(rootGuid);
    results.setAppliedViewId(treeAppliedViewId);

    return results;
  }

  /**
   * {@inheritDoc}
   */
  public NodeResults<TreeNode> getChildren(AppliedViewId treeAppliedViewId,
      Guid parentGuid) {
    // TODO: Need to honor the treeAppliedViewId to return specific set of
    // filtered children.
    if (null == parentGuid) {
      throw new InternalException(InternalException.Reason.INVALID_GUID,
          "rootGuid as null");
    }
    NodeResultsImpl<TreeNode> results = new NodeResultsImpl<TreeNode>();

    List<TreeNode> children = null;
    // All children are returned in one batch, so hasMoreNodes is false and no applied view id is
    // attached.
    results.setHasMoreNodes(false);
    results.setAppliedViewId(null);

    HierarchyObject hierarchyObject =
      this.dataModelFinder.findHierarchyObject(parentGuid);

    // A live document's tree children are its non-deleted baselines, not its contents. Every other
    // kind, including a baseline, lists its non-deleted container children.
    if (hierarchyObject.getKind().getBaseType() == Kind.KindType.DOCUMENT) {
      children = getBaselines((Document) hierarchyObject);
    } else {
      children = getContainerChildren(hierarchyObject);
    }

    results.setNodes(children);
    results.setEstimatedTotalSize(children.size());

    return results;

  }

  private List<TreeNode> getBaselines(Document documentObject) {

    List<TreeNode> children = new ArrayList<TreeNode>();

    // Deleted baselines are skipped. Each remaining one becomes a node parented under the document
    // and carrying the document's name and permissions.
    for (BaselineMetadata metaData : documentObject.getBaselineMetadata()) {
      if (!metaData.isDeleted()) {
        TreeNode child;
        child =
          makeBaselineTreeNode(metaData, documentObject.getGuid(),
              documentObject.getPrimaryAttribute(), 
              documentObject.getUserPermissions());
        children.add(child);
      }
    }

    return children;

  }

  private TreeNode makeBaselineTreeNode(BaselineMetadata baselineInfo,
      Guid docGuid, String primaryAttributeValue, UserPermissions userPermissions) 
  {
    // Built from metadata alone: timestamp 0, baseline count 0 and the baseline flag true, with
    // the live document's permissions.
    DocumentTreeNodeImpl node =
      new DocumentTreeNodeImpl(baselineInfo.getGuid(),
          baselineInfo.getIndex(), 0, 0, true, userPermissions);

    node.setType(Node.Type.BASELINE_ENTRY);
    node.setParent(docGuid);
    // Since getBaselines filters out deleted entries and is the only caller, this is always false.
    node.setDeleted(baselineInfo.isDeleted());
    node.setPrimaryAttributeValue(primaryAttributeValue);
    node.setBaselineName(baselineInfo.getName());

    return node;
  }

  private List<TreeNode> getContainerChildren(HierarchyObject hierarchyObject) {
    List<TreeNode> children = new ArrayList<TreeNode>();
    // Children keep the order given by getChildren. Soft- or hard-deleted ones are left out.
    List<HierarchyObject> hoChildren = hierarchyObject.getChildren();
    for (HierarchyObject hoChild : hoChildren) {
      if (!(hoChild.isSoftDeleted() || hoChild.isHardDeleted())) {
        TreeNode child = makeTreeNode(hoChild);
        children.add(child);

      }
    }

    return children;

  }

  /**
   * {@inheritDoc}
   */
  public NodeResults<TreeNode> getMoreChildren(
      AppliedViewId childListAppliedViewId, int startIndex) {

    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
        "getMoreChildren");

  }

  /**
   * Documents and baselines become DocumentTreeNodeImpl with a timestamp, a baseline count and,
   * for baselines, a name. Other kinds become plain TreeNodeImpl. Both get a mapped type, a parent
   * and a primary attribute.
   */
  private TreeNode makeTreeNode(HierarchyObject hierarchyObject) {

    Kind kind = hierarchyObject.getKind();
    TreeNodeImpl node = null;

    switch (kind.getBaseType()) {

    case DOCUMENT:
    case BASELINE:
      Document document = (Document) hierarchyObject;

      // The repository URN taken from the document GUID selects which repository's attribute
      // definitions are used.
      Urn repositoryUrn =
        UrnUtils.getRepositoryUrnFromGuid(document.getGuid());
      Guid lastModifiedTimeAttributeDefinitionGuid =
        this.dataModelFinder
          .getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);

      String lastModifiedTime =
        document.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
      // If the last-modified-time attribute is empty, the last-modified-on attribute is read
      // instead, and whichever string results is converted.
      if ("".equals(lastModifiedTime)) {
        Guid lastModifiedOnAttributeDefinitionGuid =
          this.dataModelFinder
            .getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
        lastModifiedTime =
          document.getAttribute(lastModifiedOnAttributeDefinitionGuid);
      }
      long timestampAsLong =
        this.rmServicesCommons
          .convertDateAttributeValueToLong(lastModifiedTime);

      // Counts only non-deleted entries, and a null metadata set gives 0. For example, three
      // entries with one deleted gives 2.
      int baselineCount = 0;
      if (null != document.getBaselineMetadata()) {
        for (BaselineMetadata metaData : document.getBaselineMetadata()) {
          if (!metaData.isDeleted()) {
            baselineCount++;
          }
        }
      }

      node =
        new DocumentTreeNodeImpl(hierarchyObject.getGuid(), document
          .getBaselineIndex(), timestampAsLong, baselineCount, kind
          .getBaseType() == Kind.KindType.BASELINE, document.getUserPermissions());

      // A baseline's name is taken from the first live metadata entry whose GUID isVersionOf this
      // baseline's GUID. If none matches, the name stays unset.
      if (kind.getBaseType() == Kind.KindType.BASELINE) {
        Document liveDocument =
          (Document) this.dataModelFinder.
          findHierarchyObject(document.getLiveDocument());
        assert liveDocument!=null;
        Set<BaselineMetadata> baselines =
          liveDocument.getBaselineMetadata();
        for (BaselineMetadata baseline : baselines) {
          if (baseline.getGuid().isVersionOf(hierarchyObject.getGuid())) {
            ((DocumentTreeNodeImpl) node).setBaselineName(baseline.getName());
            break;
          }
        }
      }
      break;
    default:
      node =
        new TreeNodeImpl(hierarchyObject.getGuid(), 
            hierarchyObject.getUserPermissions());
      break;
    }

    // Type mapping, parent and primary attribute apply to both branches. An object without a
    // parent keeps no parent GUID.
    Node.Type nodeType = KindTypeMapper.getVOKind(kind.getBaseType());
    node.setType(nodeType);
    if (null != hierarchyObject.getParent()) {
      node.setParent(hierarchyObject.getParent().getGuid());
    }
    // Only the primary attribute value is filled in here.
    node.setPrimaryAttributeValue(hierarchyObject.getPrimaryAttribute());

    return node;

  }

  /**
   * {@inheritDoc}
   */
  public Guid getContainingDocument(Guid object)  {
    // A GUID the helper recognises as a module is returned as is, decided from the GUID itself
    // without a lookup.
    GuidHelper gth = GuidFactory.getGuidTypeHelper(object);
    if(gth.isGuidAModule(object)) {
      return object;
    }
    // Any other GUID is resolved by the data model utilities for its repository.
    DataModelUtilities utilities = this.dataModelFinder.
      getDataModelUtilities(object);
    return utilities.getContainingDocument(object);
  }

  /**
   * {@inheritDoc}
   */
  public TreeViewDefinition getDefaultTreeViewDefinition() {
    return new DefaultTreeViewDefinitionImpl();
  }

  /**
   * {@inheritDoc}
   */
  public Guid getGuid(Urn urn)  {
    // The utilities are chosen by the URN, so GUID and URN conversion stays within one repository.
    DataModelUtilities utilities = this.dataModelFinder.
      getDataModelUtilities(urn);
    return utilities.getGuid(urn);
  }
  
  /**
   * {@inheritDoc}
   */  
  public Urn getUrn(Guid guid)  {
    DataModelUtilities utilities = this.dataModelFinder.
      getDataModelUtilities(guid);
    return utilities.getUrn(guid);
  }

  /**
   * {@inheritDoc}
   */  
  public Map<BaselineIndexType, BaselineMetadata> getBaselineMetadata(
      Guid documentGuid) 
  {
    // The cast requires the GUID to name a document or baseline.
    Document document =
      (Document) this.dataModelFinder.findHierarchyObject(documentGuid);
    Map<BaselineIndexType, BaselineMetadata> baselineMetadata =
      new HashMap<BaselineIndexType, BaselineMetadata>();
    Set<BaselineMetadata> baselines;
    // A baseline reads its live document's metadata, so the live GUID and any of its baseline
    // GUIDs give the same map.
    if (document.isBaselined()) {
      Document liveDocument =
        (Document) this.dataModelFinder.findHierarchyObject(document
          .getLiveDocument());
      baselines = liveDocument.getBaselineMetadata();
    } else {
      baselines = document.getBaselineMetadata();
    }
    // Keyed by baseline index. If two entries share an index, the one iterated last wins.
    for (BaselineMetadata baseline : baselines) {
      baselineMetadata.put(baseline.getIndex(), baseline);
    }
    return baselineMetadata;

  }

  /**
   * {@inheritDoc}
   */
  public BaselineMetadata getBaselineMetaDataFromLive(Guid baselineGuid) {
    // Returns null when the GUID does not resolve or no live metadata entry matches it.
    Document baselineDocument =
      (Document) this.dataModelFinder.findHierarchyObject(baselineGuid);
    if (null != baselineDocument) {
      Document liveDocument =
        (Document) this.dataModelFinder.findHierarchyObject(baselineDocument
          .getLiveDocument());
      assert liveDocument != null;
      Set<BaselineMetadata> baselines =
        liveDocument.getBaselineMetadata();
      for (BaselineMetadata baseline : baselines) {
        // The first entry whose GUID isVersionOf the given baseline GUID is returned.
        if (baseline.getGuid().isVersionOf(baselineGuid)) return baseline;
      }
    }
    return null;
  }
  
  /**
   * {@inheritDoc}
   */  
  public List<TreeNode> getProjects(Guid object)  {
    List<TreeNode> children = new ArrayList<TreeNode>();
    DataModelUtilities utilities = 
      this.dataModelFinder.getDataModelUtilities(object);
    // Projects come from the repository utilities selected by the given GUID. Deleted projects are
    // skipped, and each remaining one is built like any other tree node.
    Collection<HierarchyObject> hoChildren = utilities.getProjects();
    for (HierarchyObject hoChild : hoChildren) {
      if (!(hoChild.isSoftDeleted() || hoChild.isHardDeleted())) {
        TreeNode child = makeTreeNode(hoChild);
        children.add(child);      
      }
    }
    return children;
  }
  
  /**
   * {@inheritDoc}
   */ 
  public LockStatus lockObject(Guid hierarchyObject, Guid attributeDefinition) 
  {
    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObject);
    // Stays empty when locking fails. Otherwise it is replaced by the inheritor list from
    // obtainLock.
    GuidList inheritors = GuidList.EMPTY_LIST;
    try {
      // A failed lock is not rethrown. The exception's owner, date and scope become a not-held
      // status with no inheritors.
      inheritors = node.obtainLock(attributeDefinition);
    } catch(ObjectLockFailedException olfe) {      
      boolean held= false;
      String user = olfe.getExistingLockOwner();
      String lockedAt = olfe.getExistingLockDate();
      LockStatus.Scope scope = LockStatus.Scope.fromException(olfe);
      LockStatus status = new LockStatusImpl(held, user, lockedAt, scope,
          GuidList.EMPTY_LIST);
      LogSystem
        .debug(getClass(), "Failed To Lock: {0}, {1}",
             hierarchyObject, olfe);
      return status;
    }     
    // The held flag is read back from the node after locking rather than assumed to be true.
    boolean held= node.isLocked();
    LogSystem
    .debug(getClass(), "Locked: {0}",
         hierarchyObject);
    return new LockStatusImpl(held, inheritors);
  }
  
  /**
   * {@inheritDoc}
   */ 
  public LockStatus releaseLock(Guid hierarchyObject) {
    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObject);
    // The held flag is read after release, so the status reflects the node's actual lock state.
    node.releaseLock();      
    boolean held= node.isLocked();
    LogSystem
       .debug(getClass(), "Lock released: {0}",
            hierarchyObject);
    return new LockStatusImpl(held);
  }
  
  /**
   * {@inheritDoc}
   */ 
  public void writeValueAndUnlock(DrmlValue newValue, Guid hierarchyObject, 
      Guid attributeDefinition) 
  {
    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObject);
    // The new value is written through changeAttribute on the freshly resolved node.
    node.changeAttribute(attributeDefinition, newValue);
  }
  
  /**
   * {@inheritDoc}
   */ 
  public LockStatus getLockStatus(Guid hierarchyObject) {
    HierarchyObject node =
      this.dataModelFinder.findHierarchyObject(hierarchyObject);
    // Reports only the held flag, without owner, date or scope.
    boolean held= node.isLocked();
    return new LockStatusImpl(held);
  }
  
  private List<ExternalLinkContent> makeExternalLinkContentFromHierarchyObject(
      HierarchyObject object) 
  {
    // in <-> out
    // relative to each individual hierarchy object.
    Collection<ExternalLink> objectExternalLinks = object.getExternalLinks();
    // The same collection is filtered twice: IN links first, then OUT links. A link with any other
    // direction value appears in neither list.
    List<ExternalLinkContent> inExternalLinks =
      createExternalLinkContent(objectExternalLinks, ExternalLink.Direction.IN);
    List<ExternalLinkContent> outExternalLinks =
      createExternalLinkContent(objectExternalLinks,
          ExternalLink.Direction.OUT);

    List<ExternalLinkContent> externalLinks =
      new ArrayList<ExternalLinkContent>();
    externalLinks.addAll(inExternalLinks);
    externalLinks.addAll(outExternalLinks);

    return externalLinks;

  }

  private
  List<ExternalLinkContent> createExternalLinkContent(
      Collection<ExternalLink> linkObjects, 
      ExternalLink.Direction direction)
  {

    List<ExternalLinkContent> externalLinkContentList =
      new ArrayList<ExternalLinkContent>();

    for (ExternalLink el : linkObjects) {
      if (el.getDirection().equals(direction)) {
        // Each matching external link is wrapped directly, without resolving anything at its far
        // end.
        ExternalLinkContent linkContent = new ExternalLinkContentImpl(el);
        externalLinkContentList.add(linkContent);
      }
    }

    return externalLinkContentList;
  }

}
