package com.torlavex.festival.datalayer;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactory;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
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

/**
 * All state is two final references set in the constructor; no method here reassigns them.
 */
@ThreadSafe
@Immutable
public class DataModelFinderImpl implements DataModelFinder, TransactionResourceManager
{
    private final DataModelSessionFactory dataModelSessionFactory;
    private final IdentifiableObjectManager identifiableObjectManager;

    public DataModelFinderImpl(DataModelSessionFactory dataModelSessionFactory, IdentifiableObjectManager identifiableObjectManager) {
        this.dataModelSessionFactory = dataModelSessionFactory;
        this.identifiableObjectManager = identifiableObjectManager;
    }

    /**
     * The guid is used twice: once to pick the repository's session, then to find the object
     * inside that session's root database.
     */
    public HierarchyObject findHierarchyObject(Guid guid) {
        DataModelSession dataModelSession = getDataModelSession(guid);
        return dataModelSession.getRootDatabase().findHierarchyObject(guid);
    }

    public Guid getRootGuid(Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                .getRootDatabase()
                .getGuid();
    }

    public Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator()
    {
        return dataModelSessionFactory.getDataModelSessionIterator();
    }


    /**
     * Gets a reference to the DataModelUtilities for the repository of the guid specified
     *
     * @param guid The identity of an object within the repository.
     * @return DataModelUtilities of the repository's data model session
     */
    public DataModelUtilities getDataModelUtilities( Guid guid ) {
        // Only the repository part of the guid matters, so any object guid from the same
        // repository yields the same utilities.
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(guid);
        DataModelSession dMSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);
        return dMSession.getDataModelUtilities();
    }


    /**
     * Gets a reference to the DataModelUtilities for the repository identified by
     * the repository id of the Urn specified.
     *
     * @param objectUrn The identity of an object within the repository.
     * @return DataModelUtilities of the repository's data model session
     */
    public DataModelUtilities getDataModelUtilities(Urn objectUrn) {
        // The object URN is reduced to its repository id and rebuilt as a repository URN before
        // the session lookup.
        String repositoryId = objectUrn.getRepositoryId();
        Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId);
        DataModelSession dMSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);
        return dMSession.getDataModelUtilities();
    }

    public Guid getLastModifiedTimeAttributeDefinitionGuid(Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                                      .getRootDatabase().getLastModifiedTimeAttributeGuid();
    }

    public Guid getLastModifiedOnAttributeDefinitionGuid(Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                                      .getRootDatabase().getLastModifiedOnAttributeGuid();
    }

    public Guid getLastModifiedByAttributeDefinitionGuid(Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn)
                                      .getRootDatabase().getLastModifiedByAttributeGuid();
    }


    /**
     * Maps any guid to its repository URN first, so callers need not know which repository an
     * object lives in.
     */
    public DataModelSession getDataModelSession(Guid guid) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(guid);
        return dataModelSessionFactory.getDataModelSession(repositoryUrn);
    }


    public DataModelSession getDataModelSession(String universalSessionId) {
        return dataModelSessionFactory.getDataModelSession(universalSessionId);
    }


    /**
     * For each data model session of the user session, root database changes are written; then
     * the identifiable object manager writes its own, once for the transaction.
     */
    public void writeChanges(final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable {
         foreachDataModelSession(new DataModelSessionOperation() {
             public void executeAction(DataModelSession dataModelSession) {
                 LogSystem.debug(getClass(), "writing changes in: {0}", new Object[]{dataModelSession});
                 dataModelSession.getRootDatabase().writeAllChanges();
             }
         });
         identifiableObjectManager.writeChanges(transactionContext);
    }

    /**
     * Mirrors writeChanges: root database changes are discarded first, once per open data model
     * session, then the manager's.
     */
    public void discardChanges(final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable {
         foreachDataModelSession(new DataModelSessionOperation() {
             public void executeAction(DataModelSession dataModelSession) {
                 LogSystem.debug(getClass(), "discarding changes in: {0}", new Object[]{dataModelSession});
                 dataModelSession.getRootDatabase().discardAllChanges();
             }
         });
         identifiableObjectManager.discardChanges(transactionContext);
    }


    /**
     * Unlike write and discard, commit does nothing to the root database; it only commits through
     * the manager, once for the transaction.
     */
    public void commitChanges(final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable {
         identifiableObjectManager.commitChanges(transactionContext);
    }

    /**
     * Failures are logged and swallowed, so a caller never sees an exception from discarding
     * caches.
     */
    public void discardDataModelCachesForSession(String requestUuid) {
        try {
            dataModelSessionFactory.discardDataModelCachesForSession(requestUuid);
        } catch (Exception e) {
            LogSystem.error(DataModelFinderImpl.class, "Error discarding datamodel caches {0}", new Object[]{e});
        }
    }


    /**
     * Despite the name, this only starts the operation; the per-session loop lives in
     * DataModelSessionOperation.execute.
     */
    private void foreachDataModelSession(DataModelSessionOperation dataModelSessionOperation) throws Exception {
        dataModelSessionOperation.execute();
    }

   @ThreadSafe
    private abstract class DataModelSessionOperation
    {
        public abstract void executeAction(DataModelSession dataModelSession);

        /**
         * Runs the action once for each data model session open for the current user session; none is opened
         * here, so a session closed in the transaction stays closed.
         */
        public void execute() {
            final UserSessionContext userSessionContext = UserSession.getUserSessionContext();
            for (Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> sessions = getDataModelSessionIterator(); sessions.hasNext();) {
                Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession> session = sessions.next();
                if (session.getKey().getUniversalSession().equals(userSessionContext.getUniversalSessionIdentifier()))
                    executeAction(session.getValue());
            }
        }
    }

}
