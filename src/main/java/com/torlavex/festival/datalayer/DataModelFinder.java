package com.torlavex.festival.datalayer;

import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Iterator;
import java.util.Map;

/**
 * Looks up hierarchy objects, data model utilities and sessions by repository; each lookup goes
 * through a data model session for the repository that the identity belongs to.
 */
public interface DataModelFinder {
    /**
     * Retrieves a hierarchy object using its <code>guid</code>.
     *
     * @param guid The identity of the hierarchy object.
     * @return The hierarchy object with the supplied Guid.
     */
    HierarchyObject findHierarchyObject(Guid guid);

    /**
     * Retrieves the <code>Guid</code> for the database object identified by
     * the <code>repositoryUrn</code>.
     *
     * @param repositoryUrn The URN of the repository in which the database is to
     *                      be found.
     * @return The <code>Guid</code> of the database within the specified
     * repository.
     */
    Guid getRootGuid(Urn repositoryUrn);

    /**
     * Retrieves a {@link DataModelUtilities} object for use, it is the callers responsibility
     * to ensure the object identified by the Guid still exists.
     *
     * @param guid The identity of the object which will be used by the DataModelUtilities
     * @return The {@link DataModelUtilities} object that will behave as if it was associated to the object
     * identified by the <code>guid</code> parameter.
     */
    DataModelUtilities getDataModelUtilities(Guid guid);

    /**
     * Retrieves a {@link DataModelUtilities} object for use, it is the callers responsibility
     * to ensure the object identified by the Urn still exists.
     *
     * @param urn The identity of the object which will be used by the DataModelUtilities
     * @return The {@link DataModelUtilities} object that will behave as if it was associated to the object
     * identified by the <code>Urn</code> parameter.
     */
    DataModelUtilities getDataModelUtilities(Urn urn);

    /**
     * Discards caches for the specified session.
     *
     * @param requestUuid The id of the session whose caches are discarded.
     */
    void discardDataModelCachesForSession(String requestUuid);

    /**
     * Get the Guid for the Last Modified Time attribute specified by
     * the URN.
     *
     * @param urn The urn of the Database object for which the LastModifiedTime
     *            attribute guid is required.
     * @return The actual Guid of this attribute within the DataLayer.
     */
    Guid getLastModifiedTimeAttributeDefinitionGuid(Urn urn);

    /**
     * Get the Guid for the Last Modified On attribute specified by
     * the URN.
     *
     * @param urn The urn of the Database object for which the LastModifiedOn
     *            attribute guid is required.
     * @return The actual Guid of this attribute within the DataLayer.
     */
    Guid getLastModifiedOnAttributeDefinitionGuid(Urn urn);

    /**
     * Get the Guid for the Last Modified By attribute specified by
     * the URN.
     *
     * @param urn The urn of the Database object for which the LastModifiedBy
     *            attribute guid is required.
     * @return The actual Guid of this attribute within the DataLayer.
     */
    Guid getLastModifiedByAttributeDefinitionGuid(Urn urn);

    /**
     * Exposes every data model session held by the session factory, keyed by session key, so
     * callers can walk all open sessions.
     */
    Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator();

    /**
     * Looks up a session by its universal session id string rather than by repository.
     */
    DataModelSession getDataModelSession(String uuid);
}
