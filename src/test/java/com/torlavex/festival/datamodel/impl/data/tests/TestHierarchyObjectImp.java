/*
 * Tests HierarchyObjectImp by surrounding a real instance with jmock mocks of its
 * DataObjectManager, child objects, Kind and Guid values. Most tests first move the object into a
 * loaded state with pretendServerUpdateForHierarchyObject, which reaches the object's RemoteObject
 * view through InterfaceBroker. They then declare the calls the object must make on the manager
 * and call softDelete, changePrimaryAttribute or createChild. A test fails if any undeclared call
 * reaches a mock. The out-of-sync attribute test also installs a proxy from
 * TestInterfaceBrokerDelegate into InterfaceBroker, so that an attribute definition mock resolves
 * to its internal definition mock.
 */
package com.torlavex.festival.datamodel.impl.data.tests;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.InterfaceBrokerDelegate;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.datamodel.impl.data.DataObjectManager;
import com.torlavex.festival.datamodel.impl.data.HierarchyObjectImp;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.Description;
import org.jmock.Expectations;
import org.jmock.api.Action;
import org.jmock.api.Invocation;
import org.jmock.api.MockObjectNamingScheme;
import org.jmock.integration.junit3.MockObjectTestCase;
import org.jmock.lib.CamelCaseNamingScheme;

/**
 * Testing for HierarchyObjectImp.
 */
public class TestHierarchyObjectImp extends MockObjectTestCase
{
    /**
     * The tests make several mocks of one type; each gets a name of its own, as this jmock requires.
     */
    public TestHierarchyObjectImp()
    {
        // The counter is shared by every mocked type, so names run in creation order: in
        // testSoftDelete_ModifiedNewTree the manager mock is dataObjectManager1 and the child mock
        // is hierarchyObject2.
        setNamingScheme(new MockObjectNamingScheme()
        {
            private int count = 0;

            public String defaultNameFor(Class<?> typeToMock)
            {
                // The prefix increment makes the first name end in 1 rather than 0.
                return CamelCaseNamingScheme.INSTANCE.defaultNameFor(typeToMock) + (++count);
            }
        });
    }

    /**
     * Puts the object into the state a server load would leave it in. It sets the guid, requires
     * canTakeUpdate, resets local data, applies each field, adds the attributes and finally fires
     * UPDATED_FROM_SERVER. Throws Exception when the object cannot take an update. A null ad skips
     * attributes entirely, and attributeValues is then never read.
     */
    void pretendServerUpdateForHierarchyObject(HierarchyObject hi, Guid g, Integer an, Integer s, String sds, Guid container,
                                               Kind k, Guid parent, GuidList childg, List<AttributeDefinition> ad,
                                               List<String> attributeValues) throws Exception
    {
        RemoteObject ro = InterfaceBroker.getRemoteObject(hi);

        ro.setGuid(g);
        // The check comes after the guid is set, so a failing call has still changed the guid.
        if (!ro.canTakeUpdate()) throw new Exception("Object must be updatable");
        ro.resetLocalData();
        // A null number or sequence means the setter is not called at all, while the remaining
        // fields are always set, even to null.
        if (an != null) hi.setAbsoluteNumber(an);
        if (s != null) hi.setChildSequence(s);
        hi.setSoftDeleteSet(sds);
        hi.setContainerGuid(container);
        hi.setKind(k);
        hi.setParentGuid(parent);
        hi.setChildGuids(childg);
        if (ad != null)
        {
            int count = 0;
            for(AttributeDefinition attribute : ad)
            {
                // Values pair with definitions by index, so attributeValues needs at least as many
                // entries as ad or get throws IndexOutOfBoundsException.
                DrmlValue cv = new DrmlValueImpl(attributeValues.get(count++));
                // Each value is created fully readable and modifiable.
                AttributeValueImpl atv = new AttributeValueImpl(new ReadWritePermissions());
                atv.setValue(cv);
                hi.setAttribute(attribute,atv);
            }
        }
        // The event is fired only after every field and attribute is in place.
        ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    /** Test soft delete saves objects. */
    public void testSoftDelete_ModifiedNewSingle()
    {
        // The object is never loaded, so it stays a new local object. No obtainLock is declared,
        // so any lock request from softDelete fails the test.
        Guid g = new TempGuid("Test");
        HierarchyObject ho = new HierarchyObjectImp(g);

        final DataObjectManager m = mock(DataObjectManager.class);
        ho.setDataManager(m);
        checking(new Expectations()
        {{
                    // jmock matches the argument with equals, so this relies on DeleteOperation
                    // equality on type and target.
                    one(m).queueModification(new DeleteOperation(Operation.OperationType.SOFT_DELETE, ho));
                }});

        ho.softDelete();

        RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
        assertEquals(RemoteObject.State.MODIFIED,ro.getState());
        assertEquals(true,ho.isSoftDeleted());
    }

    /** Test soft delete saves objects. */
    public void testSoftDelete_ModifiedNewTree()
    {
        // A new object with one child guid: the manager must find the child and tell it to soft
        // delete its local hierarchy exactly once.
        Guid g = new TempGuid("Test");
        Guid g1 = new TempGuid("Test1");
        GuidList glist = new GuidList();
        glist.add(g1);
        HierarchyObject ho = new HierarchyObjectImp(g);

        final DataObjectManager m = mock(DataObjectManager.class);
        final HierarchyObject h = mock(HierarchyObject.class);
        ho.setDataManager(m);
        ho.setChildGuids(glist);
        checking(new Expectations()
        {{
                    // Explicitly forbids a lock for a new object, even though it has children.
                    never(m).obtainLock(ho,null,LockInfo.LockType.NODE);
                    one(m).queueModification(new DeleteOperation(Operation.OperationType.SOFT_DELETE, ho));
                    one(m).find(g1);
                    will(returnValue(h));
                    one(h).softDeleteLocalHierarchy();
                }});

        ho.softDelete();

        RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
        assertEquals(RemoteObject.State.MODIFIED,ro.getState());
        assertEquals(true,ho.isSoftDeleted());
    }

   /** Test soft delete saves objects. */
    public void testSoftDelete_InSyncTree() throws Exception
    {
        // A loaded object with two children: the manager must take a NODE lock, look up both
        // children and have each soft delete its local hierarchy. jmock checks only the counts
        // here, not the order of these calls.
        Guid g = new TestGuid("AAAAABAAABAAAAAAAAAABAAAAAAAAAAB");
        Guid c1 = new TestGuid("AAAAABAAABAAAAAAAAAACAAAAAAAAAAB");
        Guid c2 = new TestGuid("AAAAABAAABAAAAAAAAAADAAAAAAAAAAB");
        final HierarchyObject ho = new HierarchyObjectImp(g);
        final HierarchyObject c1o = mock(HierarchyObject.class);
        final HierarchyObject c2o = mock(HierarchyObject.class);
        GuidList kids = new GuidList(new Guid[]{c1, c2});
        final Guid p = mock(Guid.class);
        final Guid c = mock(Guid.class);
        final Kind k = mock(Kind.class);
        final DataObjectManager m = mock(DataObjectManager.class);

        ho.setDataManager(m);

        // The helper is given container c, kind k, parent p and the two children, with no
        // attributes.
        pretendServerUpdateForHierarchyObject(ho, g, 121, 3, null, c, k, p, kids,
                                               null, null);
        checking(new Expectations()
        {{
                    // After a load the delete state is worked out again, from the parent if it is loaded.
                    allowing(m).find(p);
                    // A null result stands for a parent that is not loaded.
                    will(returnValue(null));
                    // Unlike a new object, a loaded object must ask for a NODE lock with a null
                    // second argument before it is changed.
                    one(m).obtainLock(ho,null,LockInfo.LockType.NODE);
                    one(m).find(c1);
                    will(returnValue(c1o));
                    one(m).find(c2);
                    will(returnValue(c2o));
                    one(c1o).softDeleteLocalHierarchy();
                    one(c2o).softDeleteLocalHierarchy();
                    one(m).queueModification(new DeleteOperation(Operation.OperationType.SOFT_DELETE, ho));
                }});
        ho.softDelete();

        RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
        assertEquals(RemoteObject.State.MODIFIED,ro.getState());
        assertEquals(true,ho.isSoftDeleted());
    }



    /** Test soft delete saves objects. */
    public void testSoftDelete_InSyncSingle() throws Exception
    {
        // A loaded object without children: one lock and one queued delete, with no child lookups.
        final Guid g = mock(Guid.class);
        final HierarchyObject ho = new HierarchyObjectImp(g);
        final Guid p = mock(Guid.class);
        final Kind k = mock(Kind.class);
        final DataObjectManager m = mock(DataObjectManager.class);
        ho.setDataManager(m);
        pretendServerUpdateForHierarchyObject(ho, g, 121, 3, null, null, k, p, null, null, null);
        checking(new Expectations()
        {{
                    // After a load the delete state is worked out again, from the parent if it is loaded.
                    allowing(m).find(p);
                    will(returnValue(null));
                    one(m).obtainLock(ho,null,LockInfo.LockType.NODE);
                    one(m).queueModification(new DeleteOperation(Operation.OperationType.SOFT_DELETE, ho));
                }});
        ho.softDelete();
        RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
        assertEquals(RemoteObject.State.MODIFIED,ro.getState());
        assertEquals(true,ho.isSoftDeleted());
    }

    /** Test soft delete saves objects. */
    public void testSoftDelete_OutOfSyncSingle() throws Exception
    {
        // The object is loaded with one attribute and then changed locally through its primary
        // attribute, before it is soft deleted.
        final Guid g = mock(Guid.class);
        final HierarchyObject ho = new HierarchyObjectImp(g);
        final Guid p = mock(Guid.class);
        final Kind k = mock(Kind.class);
        final AttributeDefinition ad = mock(AttributeDefinition.class);
        final InternalAttributeDefinition iad = mock(InternalAttributeDefinition.class);
        // The proxy returns iad when given ad, so code that converts the public definition to its
        // internal form reaches iad.convertToServer.
        final InterfaceBrokerDelegate ibd = TestInterfaceBrokerDelegate.getTestInterfaceBroker();
        TestInterfaceBrokerDelegate.addInstanceMap(ad, iad);
        InterfaceBroker.setInterfaceBrokerActor(ibd);
        // The guid returned whenever the code asks ad for its own guid.
        final Guid adGuid = new TestGuid("AA_______Attr_Def_Guid__AAAAAAAA");
        ArrayList<AttributeDefinition> ads = new ArrayList<AttributeDefinition>();
        ArrayList<String> values = new ArrayList<String>();
        ads.add(ad);
        values.add("Start Value");

        final DataObjectManager m = mock(DataObjectManager.class);

        ho.setDataManager(m);
        final String CHANGE_TO_VALUE = "FRED";
        // These expectations are declared before the helper runs, so any calls that the helper's
        // setAttribute makes on ad are covered and counted here too.
        checking(new Expectations()
        {{
                    one(m).obtainLock(ho,null,LockInfo.LockType.NODE);
                    one(k).getPrimaryAttribute();
                    will(returnValue(ad));
                    // Three isGlobal calls in total, spread across the load and the attribute
                    // change.
                    exactly(3).of(ad).isGlobal();
                    will(returnValue(Boolean.TRUE));
                    one(ad).validateDisplay(CHANGE_TO_VALUE);
                    one(iad).convertToServer(CHANGE_TO_VALUE);
                    allowing(ad).getGuid();
                    will(returnValue(adGuid));
                    allowing(ad).getGlobalDefinition();
                    will(returnValue(ad));
                    // Any ModifyAttributeValueOperation is accepted, because its contents are not
                    // checked.
                    one(m).queueModification(with(any(ModifyAttributeValueOperation.class)));
                }});
        pretendServerUpdateForHierarchyObject(ho, g, 121, 3, null, null, k, p, null, ads, values);
        ho.changePrimaryAttribute(CHANGE_TO_VALUE);
        // Confirms the first block is fully met before the delete expectations are added.
        verify();
        checking(new Expectations()
        {{
                    // After a load the delete state is worked out again, from the parent if it is loaded.
                    allowing(m).find(p);
                    will(returnValue(null));
                    // No obtainLock is declared in this block, so the delete must reuse the lock
                    // taken for the attribute change, and a second request fails the test.
                    one(m).queueModification(new DeleteOperation(Operation.OperationType.SOFT_DELETE, ho));
                }});

        ho.softDelete();

        RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
        assertEquals(RemoteObject.State.MODIFIED,ro.getState());
        assertEquals(true,ho.isSoftDeleted());
    }

    /**
     * A jmock Action that, when the stubbed call runs, replays a server update on the object with
     * a fresh guid. This makes the stubbed refresh behave as if a newer copy had been loaded.
     */
    class ProcessCallBacks implements Action
    {
        private HierarchyObject heirarchyObject;
        private Kind kind;
        private Guid parent;

        public ProcessCallBacks(HierarchyObject heirarchyObject,Kind k,Guid p) throws Exception
        {
            this.heirarchyObject = heirarchyObject;
            this.kind = k;
            this.parent  = p;
        }
        public void describeTo(Description description)
        {
            description.appendText("updates the object as if loaded from server");
        }
        public Object invoke(Invocation invocation) throws Throwable
        {
            // The new guid is distinct from the original, so a test can tell afterwards that the
            // action ran.
            pretendServerUpdateForHierarchyObject(heirarchyObject, new TestGuid("AA_______ANEW_VER_Guid__AAAAAAAA"), 121, 3, null, null, kind, parent, null, null, null);
            // Null suits a stubbed method that returns nothing.
            return null;
        }
    }

    /** Test soft delete saves objects. */
    public void testSoftDelete_OutOfSyncSingle2() throws Exception
    {
        // The object is loaded, then marked as having a newer copy on the server. softDelete must
        // lock it, refresh it once and then queue the delete.
        final Guid g = mock(Guid.class);
        final HierarchyObject ho = new HierarchyObjectImp(g);
        final Guid p = mock(Guid.class);
        final Kind k = mock(Kind.class);
        final DataObjectManager m = mock(DataObjectManager.class);
        ho.setDataManager(m);
        pretendServerUpdateForHierarchyObject(ho, g, 121, 3, null, null, k, p, null, null, null);
        RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
        ro.notifyEvent(RemoteObject.Event.FOUND_NEWER_ON_SERVER);

        checking(new Expectations()
        {{
                    // After a load the delete state is worked out again, from the parent if it is loaded.
                    allowing(m).find(p);
                    will(returnValue(null));
                    one(m).obtainLock(ho,null,LockInfo.LockType.NODE);
                    one(m).refresh(ho);
                    // The refresh stub reloads the object through ProcessCallBacks, so its guid
                    // changes during softDelete.
                    will(new ProcessCallBacks(ho,k,p));
                    one(m).queueModification(new DeleteOperation(Operation.OperationType.SOFT_DELETE, ho));
                }});

        ho.softDelete();

        assertEquals(RemoteObject.State.MODIFIED,ro.getState());
        assertEquals(true,ho.isSoftDeleted());
        // The guid shows that the refresh ran before the delete was queued; the cast makes
        // toString resolve through Object.
        assertEquals("AA_______ANEW_VER_Guid__AAAAAAAA",((Object)ho.getGuid()).toString());
    }

    /**
     * The parent is loaded with one existing child, c1. createChild must create the object through
     * the manager and queue a CreateObjectOperation at position 1, directly after that child.
     */
    public void testCreateChild_OneAfterExistingChildOk() throws Exception
    {
        Guid g = new TestGuid("AAAA____Parent_Guid_____AAAAAAAA");
        final HierarchyObject ho = new HierarchyObjectImp(g);
        final Guid p = mock(Guid.class);
        final Kind kp = mock(Kind.class);
        final Kind kc = mock(Kind.class);
        final Guid c1 = new TestGuid("AAAA____Exist_Child_Guid1___AAAA");
        final HierarchyObject co1 = mock(HierarchyObject.class);
        GuidList kids = new GuidList(new Guid[]{c1});
        final DataObjectManager m = mock(DataObjectManager.class);
        ho.setDataManager(m);
        final HierarchyObject childHo = mock(HierarchyObject.class);
        final Guid childHoGuid = new TestGuid("AAAA____New_Child_Guid2_____AAAA");

        pretendServerUpdateForHierarchyObject(ho, g, 121, 3, null, null, kp, p, kids, null, null);

        checking(new Expectations()
        {{
                    // allowing permits any number of calls, including none, because co1 is never
                    // returned by the manager.
                    allowing(co1).getGuid();
                    will(returnValue(c1));
                    one(kc).isGlobal();
                    will(returnValue(Boolean.TRUE));
                    one(m).createObject(ho,kc);
                    will(returnValue(childHo));
                    one(m).queueModification(new CreateObjectOperation(ho,childHo,1,kc));
                    one(childHo).getGuid();
                    will(returnValue(childHoGuid));
                    // The expected sequence is 3 here and 2 in the no-children test, with the
                    // parent's own sequence set to 3 in both.
                    one(childHo).setChildSequence(3);
                }});

            ho.createChild(kc);

    }

    public void testCreateChild_OneBeforeExistingChildOk() throws Exception
    {
        Guid g = new TestGuid("AAAA____Parent_Guid_____AAAAAAAA");
        final HierarchyObject ho = new HierarchyObjectImp(g);
        final Guid p = mock(Guid.class);
        final Kind kp = mock(Kind.class);
        final Kind kc = mock(Kind.class);
        final Guid c1 = new TestGuid("AAAA____Exist_Child_Guid1___AAAA");
        final HierarchyObject co1 = mock(HierarchyObject.class);
        GuidList kids = new GuidList(new Guid[]{c1});
        final DataObjectManager m = mock(DataObjectManager.class);
        ho.setDataManager(m);
        final HierarchyObject childHo = mock(HierarchyObject.class);
        final Guid childHoGuid = new TestGuid("AAAA____New_Child_Guid2_____AAAA");

        pretendServerUpdateForHierarchyObject(ho, g, 121, 3, null, null, kp, p, kids, null, null);

        checking(new Expectations()
        {{
                    allowing(co1).getGuid();
                    will(returnValue(c1));
                    one(kc).isGlobal();
                    will(returnValue(Boolean.TRUE));
                    one(m).createObject(ho,kc);
                    will(returnValue(childHo));
                    one(m).queueModification(new CreateObjectOperation(ho,childHo,1,kc));
                    one(childHo).getGuid();
                    will(returnValue(childHoGuid));
                    one(childHo).setChildSequence(3);
                }});

            // Passing position 1 explicitly is expected to give the same calls as the default
            // createChild in the previous test.
            ho.createChild(kc, 1);

    }

    /**
     * The parent is loaded with no children. The new child is queued at position 1 and receives
     * sequence 2, and the parent must then list it through getChildren.
     */
    public void testCreateChild_NoExistingChildOk() throws Exception
    {
        Guid guid = new TestGuid("AAAA____Parent_Guid_____AAAAAAAA");
        final HierarchyObject ho = new HierarchyObjectImp(guid);
        final Guid parent = mock(Guid.class);
        final Kind parentKind = mock(Kind.class);
        final Kind childKind = mock(Kind.class);
        final DataObjectManager manager = mock(DataObjectManager.class);
        ho.setDataManager(manager);
        final HierarchyObject childHo = mock(HierarchyObject.class);
        final Guid childHoGuid = new TestGuid("AAAA____New_Child_Guid2_____AAAA");

        pretendServerUpdateForHierarchyObject(ho, guid, 121, 3, null, null, parentKind, parent, null, null, null);

        checking(new Expectations()
        {{
                    one(childKind).isGlobal();
                    will(returnValue(Boolean.TRUE));
                    one(manager).createObject(ho, childKind);
                    will(returnValue(childHo));
                    one(manager).queueModification(new CreateObjectOperation(ho,childHo,1,childKind));
                    one(childHo).getGuid();
                    will(returnValue(childHoGuid));
                    one(childHo).setChildSequence(2);
                }});

        ho.createChild(childKind);

        // getChildren resolves its guid list through manager.get, so this block expects a list
        // holding just the new child's guid.
        checking(new Expectations()
        {{
                    one(childHo).getGuid();
                    will(returnValue(childHoGuid));
                    // jmock compares lists with equals, so this matches any list holding exactly
                    // childHoGuid.
                    one(manager).get(new ArrayList(Arrays.asList(new Guid[]{childHoGuid})));
                    will(returnValue(new ArrayList<HierarchyObject>(Arrays.asList(new HierarchyObject[]{childHo}))));
                }});


        // Confirms the child is first in the parent's list, by checking the child's guid.
        assertEquals("AAAA____New_Child_Guid2_____AAAA", ho.getChildren().get(0).getGuid().toString());

    }

    /**
     * Permissions that allow both reading and modifying, given to each attribute value the helper
     * creates.
     */
    private static class ReadWritePermissions implements UserPermissions
    {
        public boolean isModifiable()
        {
            return true;  
        }
        public boolean isReadable()
        {
            return true;
        }
        public UserPermissions combineToLessPermissivePermissions(UserPermissions userPermissions)
        {
            return null;
        }
    }

}
