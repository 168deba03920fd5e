/*
 * Holds a link between two hierarchy objects as a source Guid, a target Guid and an echo flag, and
 * resolves those Guids to objects through the manager. getSource, getTarget and getOpposite call
 * refreshIfNecessary first, so the stored Guids are current before getOppositeGuid picks the other
 * end and the manager fetches it.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.generalservices.identity.Guid;

public class LinkObjectImp extends HierarchyObjectImp implements Link, LinkImp {

  private Guid sourceGuid;
  private Guid targetGuid;
  private boolean isEcho = false;
  private static final long serialVersionUID = -5082517542001534830L;

  public LinkObjectImp(Guid guid) {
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

  public void setEcho(boolean isEcho) {
    this.isEcho = isEcho;
  }

  public boolean isEcho() {
    return isEcho;
  }

  /**
   * Matches with isEqualId, so a different version of either end still counts. If guid equals both
   * ends, as in a link to itself, the source test runs first and the target is returned. A guid
   * that matches neither end gives null.
   */
  public Guid getOppositeGuid(final Guid guid) {
    if (guid.isEqualId(sourceGuid)) {
      return this.targetGuid;
    } else if (guid.isEqualId(targetGuid)) {
      return this.sourceGuid;
    } else {
      return null;
    }
  }
  public HierarchyObject getSource() {
    refreshIfNecessary();
    return getManager().get(getSourceGuid());
  }

  public HierarchyObject getTarget() {
    refreshIfNecessary();
    return getManager().get(getTargetGuid());
  }

  public HierarchyObject getOpposite(HierarchyObject obj) {
    refreshIfNecessary();
    final Guid oppositeGuid = getOppositeGuid(obj.getGuid());
    if (oppositeGuid == null) {
      return null;
    }
    return getManager().get(oppositeGuid);
  }
}
