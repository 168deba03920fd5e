/*
 * Declares the operations by which objects are registered and looked up by Guid, and by which the
 * manager is told of server-issued Guids and of locks being taken or released on a target.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;

public interface ObjectManager {
  void introduce(final HierarchyObject hierarchyObject);

  HierarchyObject find(Guid guid);

  void notifyServerGuid(Guid guid);

  void notifyServerGuids(Collection<Guid> guids);

  void notifyLockAcquired(Guid targetGuid, LockInfo.LockType lockType, LockId lockId);
  void notifyLockReleased(Guid targetGuid);

}
