/*
 * Maps a guid or urn to a repository urn, asks the injected session factory for that repository's
 * data model session, and reads from its root database or utilities. As a transaction resource
 * manager it also takes part in finishing a transaction. Write and discard first walk the current
 * user's credentials, fetch each credential's repository session and act on its root database,
 * then pass the same call to the object manager. Commit goes only to the object manager. Both
 * collaborators are set once in the constructor and never reassigned.
 */
package com.torlavex.festival.datalayer;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactory;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.transaction.TransactionResourceManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@Immutable
public class DataModelFinderImpl implements DataModelFinder, TransactionResourceManager
{
   /**
    * Source of data model sessions, reached by repository urn or by universal session id.
    */
   private final DataModelSessionFactory dataModelSessionFactory;
   /**
    * Receives the write, discard and commit calls for the transaction; write and discard reach it
    * only after the root databases are handled.
    */
   private final IdentifiableObjectManager identifiableObjectManager;

   public DataModelFinderImpl(DataModelSessionFactory dataModelSessionFactory,
         IdentifiableObjectManager identifiableObjectManager)
   {
      this.dataModelSessionFactory = dataModelSessionFactory;
      this.identifiableObjectManager = identifiableObjectManager;
   }

   /**
    * {@inheritDoc}
    */
   public HierarchyObject findHierarchyObject(Guid dcGuid)
   {
      // The session is picked from the repository encoded in the guid, so the one guid selects
      // both the session and the object inside its root database.
      return getDataModelSession(dcGuid).getRootDatabase().findHierarchyObject(dcGuid);
   }

   /**
    * {@inheritDoc}
    */
   public Guid getRootGuid(Urn repositoryUrn)
   {
      // Returns the guid of the repository's root database itself, not of an object stored in it.
      return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                                    .getRootDatabase()
                                    .getGuid();
   }

   /**
    * {@inheritDoc}
    */
   public Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator()
   {
      return dataModelSessionFactory.getDataModelSessionIterator();
   }

   /**
    * {@inheritDoc}
    */
   public DataModelUtilities getDataModelUtilities(Guid guid)
   {
      // The repository urn is taken from the guid, and that repository's session supplies the
      // utilities.
      Urn respositoryUrn = UrnUtils.getRepositoryUrnFromGuid(guid);
      DataModelSession dMSession = dataModelSessionFactory.getDataModelSession(respositoryUrn);
      return dMSession.getDataModelUtilities();
   }

   /**
    * {@inheritDoc}
    */
   public DataModelUtilities getDataModelUtilities(Urn objectUrn)
   {
      // An object urn carries its repository id, which is rebuilt into a repository urn so the
      // factory is asked with the same kind of key as in the guid overload.
      String repositoryId = objectUrn.getRepositoryId();
      Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId);
      DataModelSession dMSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);
      return dMSession.getDataModelUtilities();
   }

   public Guid getLastModifiedTimeAttributeDefinitionGuid(Urn repositoryUrn)
   {
      return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                                    .getRootDatabase()
                                    .getLastModifiedTimeAttributeGuid();
   }

   public Guid getLastModifiedOnAttributeDefinitionGuid(Urn repositoryUrn)
   {
      return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                                    .getRootDatabase()
                                    .getLastModifiedOnAttributeGuid();
   }

   /**
    * Not declared by the interface; findHierarchyObject uses it to reach the session of the
    * repository the guid belongs to.
    */
   public DataModelSession getDataModelSession(Guid dcGuid)
   {
      Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(dcGuid);
      return dataModelSessionFactory.getDataModelSession(repositoryUrn);
   }

   @Override
   public DataModelSession getDataModelSession(String universalSessionId)
   {
      return dataModelSessionFactory.getDataModelSession(universalSessionId);
   }

   public void writeChanges(
         final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
         throws Throwable
   {
      // Runs once per credential of the current user session, so each repository's root database
      // is written before the object manager writes, once for the transaction.
      foreachDataModelSession(new DataModelSessionOperation()
      {
         @Override
         public void executeAction(DataModelSession dataModelSession)
         {
            LogSystem.debug(getClass(), "writing changes in: {0}", new Object[] { dataModelSession });
            dataModelSession.getRootDatabase().writeAllChanges();
         }
      });
      // Reached only after every root database write has returned; an exception from one write
      // ends the loop and this call is skipped.
      identifiableObjectManager.writeChanges(transactionContext);
   }

   public void discardChanges(
         final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
         throws Throwable
   {
      // Mirrors writeChanges: each credential's root database drops its pending changes, then the
      // object manager discards.
      foreachDataModelSession(new DataModelSessionOperation()
      {
         @Override
         public void executeAction(DataModelSession dataModelSession)
         {
            LogSystem.debug(getClass(), "discarding changes in: {0}", new Object[] { dataModelSession });
            dataModelSession.getRootDatabase().discardAllChanges();
         }
      });
      identifiableObjectManager.discardChanges(transactionContext);
   }

   public void commitChanges(
         final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
         throws Throwable
   {
      // Commit touches only the object manager, once for the transaction; a root database has no
      // commit of its own, its changes are written by writeChanges.
      identifiableObjectManager.commitChanges(transactionContext);
   }

   public void discardDataModelCachesForSession(String universalSessionId)
   {
      // Any Exception from the factory is logged and not rethrown, so discarding caches never
      // fails the caller; Errors still propagate.
      try
      {
         dataModelSessionFactory.discardDataModelCachesForSession(universalSessionId);
      }
      catch(Exception e)
      {
         LogSystem.error(DataModelFinderImpl.class, "Error discarding datamodel caches {0}", new Object[] { e });
      }
   }

   /**
    * Template for a per-session action: subclasses supply executeAction, and execute runs it over
    * the repository sessions of the current user's credentials, reading the outer factory field.
    */
   @ThreadSafe
   private abstract class DataModelSessionOperation
   {
      public abstract void executeAction(DataModelSession dataModelSession);

      public void execute()
      {
         // Must run inside a user session; executeAction is called once per credential, so two
         // credentials naming the same repository lead to two calls.
         UserSessionContext userSessionContext = UserSession.getUserSessionContext();
         Iterator<Credentials> credentials = userSessionContext.getCredentials().iterator();
         while (credentials.hasNext())
         {
            Credentials credential = credentials.next();

            DataModelSession dataModelSession = dataModelSessionFactory.getDataModelSession(credential
                  .getRepositoryUrn());

            executeAction(dataModelSession);
         }
      }
   }

   /**
    * Pass-through to execute; its Exception propagates through the throws Throwable of
    * writeChanges and discardChanges.
    */
   private void foreachDataModelSession(DataModelSessionOperation dataModelSessionOperation) throws Exception
   {
      dataModelSessionOperation.execute();
   }
}
