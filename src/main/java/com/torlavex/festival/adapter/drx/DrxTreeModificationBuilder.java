/*
 * Builds the DRX request fragments for tree changes (soft delete, undelete, purge and move) into a
 * caller's DrxStream, and applies the server's reply to the local ObjectManager. Each write method
 * appends its fragment and returns a shared updater; when that updater's handleResult is given the
 * result iterator, it calls the matching static update method. Each update method walks the direct
 * children of the result, picks its case by element name through DrxConstants.Element.getElement,
 * and skips any element it does not expect. The class holds no mutable state, since the four
 * updaters are stateless static singletons.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.operations.MoveTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
class DrxTreeModificationBuilder {
    /**
     * Stateless and shared across all soft-delete commands; the TypeSystemAccesser argument is not
     * passed on.
     */
    private static final DrxCommandUpdater softDeleteUpdater = new DrxCommandUpdater()
    {
        public void handleResult(XmlResultIterator resultSetInRootIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
            DrxTreeModificationBuilder.updateSoftDelete(resultSetInRootIterator, objectManager);
        }
    };

    private static final DrxCommandUpdater purgeUpdater = new DrxCommandUpdater()
    {
        public void handleResult(XmlResultIterator resultSetInRootIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
            DrxTreeModificationBuilder.updatePurge(resultSetInRootIterator, objectManager);
        }
    };
	
    /**
     * The only updater that forwards the TypeSystemAccesser, because updateMove rebuilds objects
     * through DrxHierarchyObjectBuilder.
     */
    private static final DrxCommandUpdater moveUpdater = new DrxCommandUpdater() {
        public void handleResult(XmlResultIterator iterator,
                ObjectManager objectManager,
                TypeSystemAccesser typeSystemManager) {
            DrxTreeModificationBuilder.updateMove(iterator, objectManager, typeSystemManager);
        }
    };
    
    static private final DrxCommandUpdater undeleteUpdater = new DrxCommandUpdater() {
        public void handleResult(XmlResultIterator resultSetInRootIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
            DrxTreeModificationBuilder.updateUndelete(resultSetInRootIterator, objectManager);
        }
    };
    
    /**
     * Only the operation's primary object is sent. The element is written as a self-closing
     * <Object guid="..."/> because DrxStream never receives text or children for it. openElement
     * first closes any parent tag still left open, so this can be appended after other content.
     */
    static DrxCommandUpdater writeSoftDelete(DrxStream stream, Operation op) {
        //<DataSet>
        //    <Object guid='...'/>
        //</DataSet>
 
        stream.openElement(DrxConstants.Element.DATA_SET);
        // This writeGuidList overload opens no container, which is why DataSet is opened and
        // closed around it here.
        stream.writeGuidList(DrxConstants.Element.OBJECT, Collections.singletonList(op.getPrimaryObject().getGuid()));
        stream.closeElement();
        return softDeleteUpdater;
    }
    
    /**
     * Expects a DataSet child holding the affected guids and a DeleteDataSet child whose first
     * element carries the soft-delete set and the root guid. The root object is updated as soon as
     * DeleteDataSet is read; every DataSet object gets the same set after the loop. If a child
     * element repeats, the later one wins.
     */
    static void updateSoftDelete(XmlResultIterator resultSet, ObjectManager objectManager) {

        List<Guid> dataSet=null;
        XmlResultIterator deletionDataSetIterator = null;
        String softDeleteSet = null;
        
        for ( XmlResultIterator resultSetIterator = resultSet.getChildIterator(); resultSetIterator.hasElement(); resultSetIterator.getNext() )
        {
            switch ( DrxConstants.Element.getElement( resultSetIterator.getElementName() ) )
            {
                case DATA_SET:
                {
                    dataSet = DrxXmlUtils.getGuidList(resultSetIterator);
                }
                break;
                case DELETE_DATA_SET:
                {
                    // Only the first child of DeleteDataSet is read; any further children are
                    // ignored.
                    deletionDataSetIterator = resultSetIterator.getChildIterator();
                    if (deletionDataSetIterator.hasElement())
                    {
                        softDeleteSet = deletionDataSetIterator.getAttribute(DrxConstants.Attribute.SOFT_DELETE_SET);
                        // getAttributeGuid throws InternalException when the ROOT attribute is
                        // absent, which ends the whole update.
                        Guid theGuid = DrxXmlUtils.getAttributeGuid(deletionDataSetIterator, DrxConstants.Attribute.ROOT);

                        // find can return null for an object that is not held locally; that root
                        // then keeps its old soft-delete set.
                        HierarchyObject obj = objectManager.find(theGuid);

                        RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
                        if (obj != null)
                        {
                            //augment the guid, so it doesn't stay at "0" version.
                            ro.setGuid(theGuid);
                            obj.setSoftDeleteSet(softDeleteSet);
                        }
                    }
                }
                break;
                default: break;
            }
        }
        
        // Both parts are needed. With no DataSet, or no DeleteDataSet element to supply the set,
        // nothing is changed or notified, and only a warning is logged.
        if(dataSet!=null && softDeleteSet!=null) {
        	for (Guid theGuid : dataSet) {
        		HierarchyObject obj = objectManager.find(theGuid);
	            if(obj!=null)
	            {
	                obj.setSoftDeleteSet(softDeleteSet);
	            }
			}
            // The full list is passed on, including guids whose objects were not found locally.
            objectManager.notifyServerGuids(dataSet);
        } else {
			LogSystem.warn(DrxTreeModificationBuilder.class, "Empty or unrecognized results in updateSoftDelete");
        }
    }
    
    /**
     * Sends the same DataSet/Object request as writeSoftDelete; the returned updater is the only
     * thing that differs.
     */
    static DrxCommandUpdater writeUndelete(DrxStream stream, Operation op) {
        
        //<DataSet>
        //    <Object guid='...'/>
        //</DataSet>
 
        stream.openElement(DrxConstants.Element.DATA_SET);
        stream.writeGuidList(DrxConstants.Element.OBJECT, Collections.singletonList(op.getPrimaryObject().getGuid()));
        stream.closeElement();
        return undeleteUpdater;
    }
    
    /**
     * Clears the soft-delete set on each DataSet object held locally. Unlike soft delete and
     * purge, it never calls notifyServerGuids.
     */
    static void updateUndelete(XmlResultIterator resultSet, ObjectManager objectManager) {

        List<Guid> dataSet=null;

        for ( XmlResultIterator resultSetIterator = resultSet.getChildIterator(); resultSetIterator.hasElement(); resultSetIterator.getNext() )
        {
            switch ( DrxConstants.Element.getElement( resultSetIterator.getElementName() ) )
            {
                case DATA_SET:
                {
                    dataSet = DrxXmlUtils.getGuidList(resultSetIterator);
                }
                break;
                default: break;
            }
        }
        
        if(dataSet!=null) {
        	for (Guid theGuid : dataSet) {
        		HierarchyObject obj = objectManager.find(theGuid);
	            if(obj!=null)
	            {
	                obj.setSoftDeleteSet(null);
	            }
			}
        } else {
			LogSystem.warn(DrxTreeModificationBuilder.class, "Empty or unrecognized results in updateSoftDelete");
        }
    }
    
    static DrxCommandUpdater writePurge(DrxStream stream, Operation op) {
        //<DataSet>
        //    <Object guid='...'/>
        //</DataSet>
   
          stream.openElement(DrxConstants.Element.DATA_SET);
          stream.writeGuidList(DrxConstants.Element.OBJECT, Collections.singletonList(op.getPrimaryObject().getGuid()));
          stream.closeElement();
          return purgeUpdater;
    }
    
    /**
     * Changes no object itself; the returned guids go only to objectManager.notifyServerGuids.
     */
    static void updatePurge(XmlResultIterator resultSet, ObjectManager objectManager) {
        List<Guid> dataSet=null;
        
        for ( XmlResultIterator resultSetIterator = resultSet.getChildIterator(); resultSetIterator.hasElement(); resultSetIterator.getNext() ) {
            switch ( DrxConstants.Element.getElement( resultSetIterator.getElementName() ) ) {
                case DATA_SET:
                {
                    dataSet = DrxXmlUtils.getGuidList(resultSetIterator);
                }
                break;
                default: break;
            }
        }
        
        // getGuidList always returns a list, so an empty DataSet still reaches notifyServerGuids;
        // the warning fires only when no DataSet element came back.
        if(dataSet!=null) {
        	objectManager.notifyServerGuids(dataSet);
        } else {
			LogSystem.warn(DrxTreeModificationBuilder.class, "Empty or unrecognized results in updatePurge");
        }
    }

    /**
     * Produce the XML command
     */
    static DrxCommandUpdater writeMove(DrxStream stream, Operation op) {
        // Throws ClassCastException if this is called with any other kind of Operation.
        MoveTreeOperation mto = (MoveTreeOperation)op;

        //<MoveDetails parentId='...' position='0'>
        //  <Object guid='...'/>
        //</MoveDetails>
     
        stream.openElement(DrxConstants.Element.MOVE_DETAILS);
        // The attributes must be written before the child Object is opened. Opening it closes the
        // MoveDetails tag, and any later writeAttribute would then throw CLOSED_ELEMENT.
        stream.writeAttribute(DrxConstants.Attribute.PARENT_ID, mto.getToParent().getGuid());
        stream.writeAttribute(DrxConstants.Attribute.POSITION, mto.getChildSequence());
        
        stream.openElement(DrxConstants.Element.OBJECT);
        // The single-argument overload writes the object's guid under the GUID attribute.
        stream.writeAttribute(mto.getPrimaryObject().getGuid());
        stream.closeElement();

        // Closes MoveDetails, which pairs with the opening at the top of the method.
        stream.closeElement();
        return moveUpdater;
    }

    /**
     * Update the objects by parsing the result XML
     */
    static void updateMove(
            XmlResultIterator resultSet,
            ObjectManager objectManager,
            TypeSystemAccesser typeSystemManager)
    {
        // Only DataSet children are used. Their element children are handed to
        // DrxHierarchyObjectBuilder.updateObjects, which refreshes the moved objects from the
        // reply.
        for ( XmlResultIterator resultSetIterator = resultSet.getChildIterator(); resultSetIterator.hasElement(); resultSetIterator.getNext() )
        {
            switch ( DrxConstants.Element.getElement( resultSetIterator.getElementName() ) )
            {
                case DATA_SET:
                {
                    XmlResultIterator dataSetIterator = resultSetIterator.getChildIterator();
                    DrxHierarchyObjectBuilder.updateObjects(dataSetIterator, objectManager, typeSystemManager);
                }
                break;
                default: break;
            }
        }

    }
 }
