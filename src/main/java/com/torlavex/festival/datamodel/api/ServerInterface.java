/*
 * Declares every call a data model makes on a server: wiring in an ObjectManager and a
 * TypeSystemAccesser, session lifecycle through suspend, keepAlive and close, loading and locking
 * HierarchyObject trees, applying lists of Operation, reading view definitions, view content and
 * search results, translating between Guid and Urn, and create, modify and hard-delete calls for
 * kinds, attribute definitions and attribute types. The interface has no fields and fixes no call
 * order of its own.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Collection;
import java.util.List;

public interface ServerInterface
{
  void setObjectManager(ObjectManager objectManager);

  void setTypeSystemManager(TypeSystemAccesser typeSystemManager);

  void close();

  /**
   * Unlike close, which returns nothing, suspend hands back a ServerContext describing the session
   * it leaves.
   */
  ServerContext suspend();

  void keepAlive();

  String getInstanceName();

  Guid getDatabaseRootNodes();

  void updateBaseInformation(Database database);

  void setupHomeDatabase(Database database);

  /**
   * Returns nothing, so loaded objects are not handed back through the return value, unlike
   * getObjects, which returns an IdentifiableObjectSet for the requested guids.
   */
  void loadTree(HierarchyObject requestedObject, int depth);

  IdentifiableObjectSet<HierarchyObject> getObjects(Collection<Guid> guids) ;

  /**
   * Besides the object, takes an attribute definition guid and a LockInfo.LockType, and returns a
   * GuidList rather than a success flag.
   */
  GuidList lockObject(HierarchyObject requestedObject, Guid attributeDefinition, LockInfo.LockType type);

  void unlockObject(HierarchyObject requestedObject);

  /**
   * Takes a collection of objects and returns a collection of objects.
   */
  Collection<HierarchyObject> unlockObjects(Collection<HierarchyObject> objects);

  /**
   * createObjects, modifyObjects and modifyTree all take the same List of Operation and return
   * nothing, so only the method chosen tells the server which kind of change the list carries.
   */
  void createObjects(List<Operation> operations);

  void modifyObjects(List<Operation> operations);

  void modifyTree(List<Operation> operations);

  HierarchyObject createLocalHierarchyObject(final Guid guid, Kind.KindType kind);

  void loadModule(Guid projectGuid);

  public ViewDefinition getView(Guid containmentTree, Guid viewGuid);

  public ViewContent getViewContent(Guid documentGuid, Guid viewGuid);

  public Guid getContainingDocument(Guid guid);

  public void pingException();

  Urn getUrn(Guid guid);

  Guid getGuid(Urn urn);

  /**
   * Returns a guid for the next match of the search text; backwards gives the direction, and content
   * is the view state the search is run against.
   */
  Guid findNext(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject, boolean isRegExp, boolean matchCase, ViewContent content, boolean backwards);

  void getDeferredData(List<Guid> guids, Guid viewGuid);

  /**
   * Returns the guids of the server's kinds for the given guid, while getKinds below takes a
   * collection of kind guids and returns nothing; the same pairing repeats for attribute
   * definitions and attribute types.
   */
  Collection<Guid> getServerKindSet(final Guid guid);
    
  void getKinds(Collection<Guid> kindGuids);

  void createKind(Kind kind);

  void modifyKind(Kind kind);

  void hardDeleteKind(Kind kind);

  Collection<Guid> getServerAttributeDefinitionSet(Guid guid);
  
  void getAttributeDefinitions(Collection<Guid> attributeDefinitionGuids);

  void createAttributeDefinition(AttributeDefinition attributeDefinition);

  void modifyAttributeDefinition(AttributeDefinition attributeDefinition);

  void hardDeleteAttributeDefinition(AttributeDefinition attributeDefinition);

  Collection<Guid> getServerAttributeTypeSet(final Guid guid);

  void getAttributeTypes(Collection<Guid> attributeTypeGuids);

  void createAttributeType(AttributeType attributeType);

  void modifyAttributeType(AttributeType attributeType);

  void hardDeleteAttributeType(AttributeType attributeType );

  boolean needsSyncOnInit();

  IdentifiableObjectSet<HierarchyObject> getProjects();

  void registerActiveSessions(InstanceIdentifier sessionId,
      List<String> sessionNames);
}
