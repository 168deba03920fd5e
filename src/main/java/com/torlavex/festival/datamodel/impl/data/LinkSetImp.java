/*
 * Holds a source and target Guid for a container of links and resolves them to objects through the
 * manager, in the same way as LinkObjectImp. Unlike LinkObjectImp, its getters do not call
 * refreshIfNecessary first, and isEcho is fixed at false.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

public class LinkSetImp extends ContainerObjectImp implements LinkImp {
  private static final long serialVersionUID = -1709889970016751330L;
  private Guid sourceGuid;
  private Guid targetGuid;

  public LinkSetImp(Guid guid) {
    super(guid);
  }

  public Guid getSourceGuid() {
    return sourceGuid;
  }

  public Guid getTargetGuid() {
    return targetGuid;
  }

  public void setSourceGuid(Guid sourceGuid) {
    this.sourceGuid = sourceGuid;
  }

  public void setTargetGuid(Guid targetGuid) {
    this.targetGuid = targetGuid;
  }

  /**
   * Like LinkObjectImp, this matches with isEqualId rather than equals, so a different version
   * of an end still matches.
   */
  public Guid getOppositeGuid(final Guid guid) {
    // An unset end is skipped before the comparison, so a null source or target can never match.
    // With both ends null, every call returns null.
    if (sourceGuid != null && guid.isEqualId(sourceGuid)) {
      return this.targetGuid;
    } else if (targetGuid != null && guid.isEqualId(targetGuid)) {
      return this.sourceGuid;
    } else {
      return null;
    }
  }
  public HierarchyObject getSource() {
    return getManager().get(getSourceGuid());
  }

  public HierarchyObject getTarget() {
    return getManager().get(getTargetGuid());
  }

  /**
   * Returns null without a manager lookup when obj is neither end.
   */
  public HierarchyObject getOpposite(HierarchyObject obj) {
    final Guid oppositeGuid = getOppositeGuid(obj.getGuid());
    if (oppositeGuid == null) {
      return null;
    }
    return getManager().get(oppositeGuid);
  }

  public boolean isEcho() {
    return false;
  }
}
