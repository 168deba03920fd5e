/*
 * Passes hierarchy data changes to every data model session the finder knows. performDataChanges
 * walks those sessions and hands the changes to UserSession for each session id, after a short
 * lock wait. applyChangesToSession(changes, id) runs each hierarchy-cache change against that
 * session's root database. invalidateSession drops everything the session has cached.
 */
package com.torlavex.festival.datalayer.dc;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.CacheHandler;
import com.torlavex.festival.generalservices.user.UserSession;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HierarchyCacheHandler implements CacheHandler
{
   private DataModelFinder dataModelFinder;

   public HierarchyCacheHandler(DataModelFinder dataModelFinder)
   {
      this.dataModelFinder = dataModelFinder;
   }

   @Override
   public boolean isSessionBased()
   {
      // True: this handler works per user session, through the session-id methods below.
      return true;
   }

   @Override
   public void performDataChanges(List<BaseDataChange> changes)
   {
      assert dataModelFinder != null;
      Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> iterator = dataModelFinder
            .getDataModelSessionIterator();
      while (iterator.hasNext())
      {
         Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession> entry = iterator.next();
         String sessionId = entry.getKey().getUniversalSession();
         // Each session receives the same change list with a 5 millisecond lock wait.
         applyChangesToSession(changes, sessionId, 5);
      }
   }

   private void applyChangesToSession(List<BaseDataChange> changes, String sessionId,
         int millisecondsToWait)
   {
      boolean lockAcquired = false;
      try
      {
         // The wait is bounded by the given time; the changes are handed over whether or not the
         // lock was obtained, and the lock is released only when it was taken.
         lockAcquired = UserSession.acquireSessionLock(sessionId, millisecondsToWait,
               TimeUnit.MILLISECONDS);
         UserSession.addChangesToSession(changes, sessionId);
      }
      finally
      {
         if (lockAcquired)
         {
            UserSession.releaseSessionLock(sessionId);
         }
      }
   }

   @Override
   public void applyChangesToSession(List<BaseDataChange> changes, String sessionId)
   {
      DataModelSession dms = dataModelFinder.getDataModelSession(sessionId);
      if (dms == null)
      {
         // A session id with no data model session is reported as an invalid parameter rather than
         // ignored.
         throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER);
      }

      for (BaseDataChange change : changes)
      {
         // Changes for other caches, such as the state component cache, are skipped; the cast
         // holds as long as each class reporting HIERARCHY_OBJECT_CACHE implements
         // HierarchicalCacheUpdate, as HierarchicalCacheDc does.
         if (change.getCacheHandler().equals(BaseDataChange.CacheHandlerEnum.HIERARCHY_OBJECT_CACHE))
         {
            HierarchicalCacheUpdate cacheUpdate = (HierarchicalCacheUpdate) change;
            cacheUpdate.performUpdate(dms.getRootDatabase());
         }
      }
   }

   @Override
   public void invalidateSession(String sessionId)
   {
      DataModelSession dms = dataModelFinder.getDataModelSession(sessionId);
      if (dms == null)
      {
         throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER);
      }
      // Invalidates everything the session holds, passing the smallest long value as the sequence.
      dms.invalidateAll(Long.MIN_VALUE);
   }

   @Override
   public DataModelSession getDataModelSession(String universalSessionId)
   {
      return dataModelFinder.getDataModelSession(universalSessionId);
   }
}
