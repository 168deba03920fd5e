/*
 * Declares the lookups the data layer offers over per-repository data model sessions. They cover
 * finding hierarchy objects by guid and reading a repository's root guid, utilities and
 * last-modified attribute definition guids. They also reach one session by universal session id,
 * iterate over all sessions, and drop the cached data model state for one session.
 */
package com.torlavex.festival.datalayer;

import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Iterator;
import java.util.Map;

public interface DataModelFinder
{
   HierarchyObject findHierarchyObject(Guid dcGuid);

   Guid getRootGuid(Urn repositoryUrn);

   DataModelUtilities getDataModelUtilities(Guid guid);

   DataModelUtilities getDataModelUtilities(Urn objectUrn);

   void discardDataModelCachesForSession(String universalSessionId);

   Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator();

   DataModelSession getDataModelSession(String universalSessionId);

   Guid getLastModifiedTimeAttributeDefinitionGuid(Urn repositoryUrn);

   Guid getLastModifiedOnAttributeDefinitionGuid(Urn repositoryUrn);
}
