package com.torlavex.festival.datalayer;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.datamodel.impl.data.ContainerObjectImp;
import com.torlavex.festival.datamodel.impl.data.HierarchyObjectImp;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.tests.TestGuid;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissionsImpl;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository server held in memory for the tests: a database holding a folder holding one requirement, whose
 * "Object Text" is a string attribute. It fills the objects and types it is asked for through the session's
 * managers, as the adapters' builders do, and records what it is asked for and sent.
 */
class RecordingServerInterface implements ServerInterface {

    static final String OBJECT_TEXT = "Object Text";
    static final String LOCKED_AT = "2024-05-02 09:30:00";

    final Guid databaseGuid = guid("database", 1);
    final Guid folderGuid = guid("folder", 1);
    final Guid requirementGuid = guid("requirement", 1);
    final Guid objectTextGuid = guid("objectText", 1);
    private final Guid stringTypeGuid = guid("string", 1);
    private final Guid requirementKindGuid = guid("requirementKind", 1);
    private final Guid containerKindGuid = guid("containerKind", 1);

    /** An object as the server holds it. */
    static class Item {
        final String name;
        Guid guid;
        final Kind.KindType type;
        final Guid parent;
        final GuidList children = new GuidList();
        int childSequence;
        String text;
        String lockedBy;

        Item(String name, Kind.KindType type, Guid parent, String text) {
            this.name = name;
            this.guid = guid(name, 1);
            this.type = type;
            this.parent = parent;
            this.text = text;
        }
    }

    private final String user;
    final Map<String, Item> items = new HashMap<String, Item>();
    ObjectManager objectManager;
    private TypeSystemAccesser typeSystem;

    final List<Guid> reads = new ArrayList<Guid>();
    final List<Operation> written = new ArrayList<Operation>();
    final List<Integer> createdSequences = new ArrayList<Integer>();
    RuntimeException failWrites;

    RecordingServerInterface(String user) {
        this.user = user;
        add(new Item("database", Kind.KindType.DATABASE, null, null));
        add(new Item("folder", Kind.KindType.FOLDER, databaseGuid, null));
        add(new Item("requirement", Kind.KindType.REQUIREMENT, folderGuid, "the requirement"));
    }

    /**
     * A guid of the tests' form: "AA", the name in 19 characters, then the version in 11.
     */
    static Guid guid(String name, int version) {
        return new TestGuid("AA" + (name + "___________________").substring(0, 19) + "AAAAAAAAAA"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(version));
    }

    private void add(Item item) {
        items.put(item.guid.getObjectId(), item);
        if (item.parent != null) {
            Item parent = items.get(item.parent.getObjectId());
            parent.children.add(item.guid);
            item.childSequence = parent.children.size();
        }
    }

    Item item(Guid guid) {
        return items.get(guid.getObjectId());
    }

    int readsOf(Guid guid) {
        int count = 0;
        for (Guid read : reads) {
            if (read.isEqualId(guid)) {
                count++;
            }
        }
        return count;
    }

    public void setObjectManager(ObjectManager manager) {
        this.objectManager = manager;
    }

    public void setTypeSystemManager(TypeSystemAccesser manager) {
        this.typeSystem = manager;
    }

    public Guid getDatabaseRootNodes() {
        return databaseGuid;
    }

    public void setupHomeDatabase(Database database) {
        AttributeType string = typeSystem.aquireAttributeType(stringTypeGuid);
        string.setDisplayName("String");
        string.setFundamentalType(AttributeDefinition.Type.STRING);
        string.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        AttributeDefinition objectText = typeSystem.aquireAttributeDefinition(objectTextGuid);
        objectText.setDisplayName(OBJECT_TEXT);
        objectText.setAttributeType(string);
        objectText.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        defineKind(requirementKindGuid, "Requirement", Kind.KindType.REQUIREMENT, objectText);
        defineKind(containerKindGuid, "Folder", Kind.KindType.FOLDER, null);
        update(database, item(databaseGuid));
    }

    private void defineKind(Guid guid, String name, Kind.KindType type, AttributeDefinition primary) {
        Kind kind = typeSystem.aquireKind(guid);
        kind.setDisplayName(name);
        kind.setBaseType(type);
        IdentifiableObjectSet<AttributeDefinition> definitions = new IdentifiableObjectSet<AttributeDefinition>();
        if (primary != null) {
            definitions.add(primary);
            kind.setPrimaryAttribute(primary);
        }
        kind.setAttributeDefinitions(definitions);
        kind.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    /**
     * Gives the object the server's copy, unless it holds changes of its own.
     */
    private void update(HierarchyObject object, Item item) {
        RemoteObject remote = InterfaceBroker.getRemoteObject(object);
        remote.setGuid(item.guid);
        if (!remote.canTakeUpdate()) {
            return;
        }
        remote.resetLocalData();
        object.setUserPermissions(UserPermissionsImpl.defaultPermissions);
        object.setKind(typeSystem.aquireKind(item.type == Kind.KindType.REQUIREMENT ? requirementKindGuid : containerKindGuid));
        object.setParentGuid(item.parent);
        object.setContainerGuid(item.type == Kind.KindType.REQUIREMENT ? item.parent : null);
        object.setChildGuids(new GuidList(item.children.toArray(new Guid[0])));
        object.setChildSequence(item.childSequence);
        if (item.text != null) {
            AttributeValueImpl value = new AttributeValueImpl(UserPermissionsImpl.defaultPermissions);
            value.setValue(new DrmlValueImpl(item.text));
            object.setAttribute(typeSystem.aquireAttributeDefinition(objectTextGuid), value);
        }
        remote.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    public IdentifiableObjectSet<HierarchyObject> getObjects(Collection<Guid> guids) {
        reads.addAll(guids);
        IdentifiableObjectSet<HierarchyObject> objects = new IdentifiableObjectSet<HierarchyObject>();
        for (Guid guid : guids) {
            Item item = item(guid);
            if (item != null) {
                HierarchyObject object = objectManager.find(guid);
                if (object == null) {
                    object = createLocalHierarchyObject(item.guid, item.type);
                }
                update(object, item);
                objects.add(object);
            }
        }
        return objects;
    }

    public HierarchyObject createLocalHierarchyObject(Guid guid, Kind.KindType kind) {
        HierarchyObject object = kind == Kind.KindType.REQUIREMENT ? new HierarchyObjectImp(guid) : new ContainerObjectImp(guid);
        objectManager.introduce(object);
        return object;
    }

    public GuidList lockObject(HierarchyObject object, Guid attributeDefinition, LockInfo.LockType type) {
        Item item = item(object.getGuid());
        if (item.lockedBy != null && !item.lockedBy.equals(user)) {
            throw new ObjectLockFailedException(new FailedLock(FailedLock.Scope.OBJECT, item.guid, item.lockedBy, LOCKED_AT));
        }
        item.lockedBy = user;
        objectManager.notifyLockAcquired(object.getGuid(), type, new LockId("lock:" + item.name));
        return new GuidList();
    }

    public void unlockObject(HierarchyObject object) {
        unlockObjects(java.util.Collections.singletonList(object));
    }

    /**
     * Releases the locks whose release is due, as the adapters do.
     */
    public Collection<HierarchyObject> unlockObjects(Collection<HierarchyObject> objects) {
        List<HierarchyObject> unlocked = new ArrayList<HierarchyObject>();
        for (HierarchyObject object : new ArrayList<HierarchyObject>(objects)) {
            if (object.isMandatoryLockReleasePending()) {
                item(object.getGuid()).lockedBy = null;
                objectManager.notifyLockReleased(object.getGuid());
                unlocked.add(object);
            }
        }
        return unlocked;
    }

    /**
     * Takes the new values; each object changed gets a new version.
     */
    public void modifyObjects(List<Operation> operations) {
        if (failWrites != null) {
            throw failWrites;
        }
        for (Operation operation : operations) {
            written.add(operation);
            Item item = item(operation.getPrimaryObject().getGuid());
            List<Operation> changes = new ArrayList<Operation>(operation.getRollupOperations());
            changes.add(0, operation);
            for (Operation change : changes) {
                item.text = ((ModifyAttributeValueOperation) change).getNewValue().toString();
            }
            item.guid = guid(item.name, (int) item.guid.getVersion() + 1);
            objectManager.notifyServerGuid(item.guid);
        }
    }

    /**
     * Creates each object under its parent at the sequence asked for (last if out of range) and gives it its
     * guid.
     */
    public void createObjects(List<Operation> operations) {
        for (Operation operation : operations) {
            written.add(operation);
            CreateObjectOperation create = (CreateObjectOperation) operation;
            createdSequences.add(create.getChildSequence());
            HierarchyObject object = create.getPrimaryObject();
            Item item = new Item("created" + items.size(), object.getKind().getBaseType(), create.getParentGuid(), null);
            items.put(item.guid.getObjectId(), item);
            GuidList siblings = item(create.getParentGuid()).children;
            int index = Math.min(create.getChildSequence() - 1, siblings.size());
            siblings.add(index, item.guid);
            item.childSequence = index + 1;
            update(object, item);
            objectManager.introduce(object);
        }
    }

    public void close() {
    }

    public void keepAlive() {
    }

    public String getInstanceName() {
        return "recording";
    }

    public void updateBaseInformation(Database database) {
    }

    public boolean needsSyncOnInit() {
        return false;
    }

    public ServerContext suspend() {
        throw new UnsupportedOperationException();
    }

    public void loadTree(HierarchyObject requestedObject, int flags) {
        throw new UnsupportedOperationException();
    }

    public void modifyTree(List<Operation> operations) {
        throw new UnsupportedOperationException();
    }

    public void loadModule(Guid projectGuid) {
        throw new UnsupportedOperationException();
    }

    public ViewDefinition getView(Guid containmentTree, Guid viewGuid) {
        throw new UnsupportedOperationException();
    }

    public ViewContent getViewContent(Guid documentGuid, Guid viewGuid) {
        throw new UnsupportedOperationException();
    }

    public Guid getContainingDocument(Guid guid) {
        throw new UnsupportedOperationException();
    }

    public void pingException() {
        throw new UnsupportedOperationException();
    }

    public Urn getUrn(Guid guid) {
        throw new UnsupportedOperationException();
    }

    public Guid getGuid(Urn urn) {
        throw new UnsupportedOperationException();
    }

    public Guid findNext(Guid objectToMatchGuid, Guid documentGuid, String searchText, Guid hierarchyGuid, Guid viewGuid,
        boolean caseSensitive, boolean wholeWord, ViewContent content, boolean forward) {
        throw new UnsupportedOperationException();
    }

    public void getDeferredData(List<Guid> guids, Guid viewGuid) {
        throw new UnsupportedOperationException();
    }

    public Collection<Guid> getServerKindSet(Guid guid) {
        throw new UnsupportedOperationException();
    }

    public void getKinds(Collection<Guid> kindGuids) {
        throw new UnsupportedOperationException();
    }

    public void createKind(Kind kind) {
        throw new UnsupportedOperationException();
    }

    public void modifyKind(Kind kind) {
        throw new UnsupportedOperationException();
    }

    public void hardDeleteKind(Kind kind) {
        throw new UnsupportedOperationException();
    }

    public Collection<Guid> getServerAttributeDefinitionSet(Guid guid) {
        throw new UnsupportedOperationException();
    }

    public void getAttributeDefinitions(Collection<Guid> attributeDefinitionGuids) {
        throw new UnsupportedOperationException();
    }

    public void createAttributeDefinition(AttributeDefinition attributeDefinition) {
        throw new UnsupportedOperationException();
    }

    public void modifyAttributeDefinition(AttributeDefinition attributeDefinition) {
        throw new UnsupportedOperationException();
    }

    public void hardDeleteAttributeDefinition(AttributeDefinition attributeDefinition) {
        throw new UnsupportedOperationException();
    }

    public Collection<Guid> getServerAttributeTypeSet(Guid guid) {
        throw new UnsupportedOperationException();
    }

    public void getAttributeTypes(Collection<Guid> attributeTypeGuids) {
        throw new UnsupportedOperationException();
    }

    public void createAttributeType(AttributeType attributeType) {
        throw new UnsupportedOperationException();
    }

    public void modifyAttributeType(AttributeType attributeType) {
        throw new UnsupportedOperationException();
    }

    public void hardDeleteAttributeType(AttributeType attributeType) {
        throw new UnsupportedOperationException();
    }

    public IdentifiableObjectSet<HierarchyObject> getProjects() {
        throw new UnsupportedOperationException();
    }

    public void registerActiveSessions(InstanceIdentifier sessionId, List<String> sessionNames) {
        throw new UnsupportedOperationException();
    }
}
