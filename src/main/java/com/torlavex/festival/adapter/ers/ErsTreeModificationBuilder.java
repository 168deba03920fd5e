/*
 * Writes the request bodies for soft delete, undelete, purge and move commands onto an ErsStream,
 * and reads the matching XML results back into the ObjectManager. Each write method returns a
 * shared ErsCommandUpdater whose handleResult calls the matching update method, so the updater a
 * write returns is the one that reads that command's result. The update methods walk the child
 * elements of the result, act on DATA_SET (and, for soft delete, DELETE_DATA_SET) and skip any
 * other element.
 */
package com.torlavex.festival.adapter.ers;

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
abstract class ErsTreeModificationBuilder implements ErsConstants {
		
 	 /**
 	  * Writes a DATA_SET element holding one OBJECT element with the primary object's guid as its
 	  * GUID attribute. The OBJECT has no children, so it is short-closed.
 	  */
 	 static ErsCommandUpdater writeSoftDelete( final ErsStream stream, final Operation operation) {
 		stream.openElement( Element.DATA_SET );
 		stream.writeGuidList( Element.OBJECT, Collections.singletonList( operation.getPrimaryObject().getGuid() ) );
 		stream.closeElement();
		    
		return softDeleteUpdater;
	}
	
	/** Set the soft delete set of the objects in the passed result.
	 * @param iterator {@link com.torlavex.festival.generalservices.xmlutil.XmlResultIterator} the result returned from the ERS.
	 * @param objectManager {@link ObjectManager} the objectManager to update.
	 */
	static void updateSoftDelete( final XmlResultIterator iterator,
								  final ObjectManager objectManager) {
		// Both values start null and must both be found for the bulk update below; if either is
		// missing, only a warning is logged.
		List<Guid> guidList = null;
		String softDeleteSet = null;
		// DELETE_DATA_SET
		// DATA_SET
		XmlResultIterator resultSetIterator = iterator.getChildIterator();
		while ( resultSetIterator.hasElement() ) {
			switch ( ErsConstants.Element.getElement( resultSetIterator.getElementName() ) ) {
			
			// Only the first child of DELETE_DATA_SET is read. It supplies the soft delete set and
			// the root guid. If the root object is held locally, it gets that guid on its remote
			// object and the set on itself.
			case DELETE_DATA_SET : {
					XmlResultIterator deletionDataSetIterator = resultSetIterator.getChildIterator();
					if ( deletionDataSetIterator.hasElement() ) {
						softDeleteSet = deletionDataSetIterator.getAttribute( Attribute.SOFT_DELETE_SET );
						final Guid theGuid = ErsXmlUtils.getMandatoryAttributeGuid( deletionDataSetIterator, Attribute.ROOT );
						HierarchyObject obj = objectManager.find( theGuid );
						if( obj != null ) {
							RemoteObject ro = InterfaceBroker.getRemoteObject( obj );
							ro.setGuid( theGuid );
							obj.setSoftDeleteSet( softDeleteSet );
						}
					}
				}
				break;
			
			// If the result holds several DATA_SET elements, each one overwrites the list, so only
			// the last is kept.
			case DATA_SET :
				guidList = ErsXmlUtils.getGuidList( resultSetIterator );
				break;
				
			default :
			}
			
			// Called for every element, including skipped ones, so the loop moves past elements it
			// ignores.
			resultSetIterator.getNext();
		}
		
		// The sets are applied after the loop, so the order of DELETE_DATA_SET and DATA_SET in the
		// result does not matter. Example: set "S" with guids g1 and g2, where only g1 is held
		// locally: g1 gets "S", g2 is skipped, and both guids are passed to notifyServerGuids.
		if ( guidList != null && softDeleteSet != null ) {
			for( final Guid guid : guidList ) {
				final HierarchyObject obj = objectManager.find( guid );
				if ( obj != null ) obj.setSoftDeleteSet( softDeleteSet );
			}
			objectManager.notifyServerGuids( guidList );
		}
		else {
			LogSystem.warn( ErsTreeModificationBuilder.class, "Empty or unrecognized results in updateSoftDelete" );
		}
	}
	
 	 /**
 	  * Writes the same body as writeSoftDelete; only the returned updater differs.
 	  */
 	 static ErsCommandUpdater writeUndelete( final ErsStream stream, final Operation operation) {
 		stream.openElement( Element.DATA_SET );
 		stream.writeGuidList( Element.OBJECT, Collections.singletonList( operation.getPrimaryObject().getGuid() ) );
 		stream.closeElement();
		    
		return undeleteUpdater;
	}
	
	static void updateUndelete( final XmlResultIterator iterator,
								final ObjectManager objectManager) {
		List<Guid> guidList = null;
		XmlResultIterator resultSetIterator = iterator.getChildIterator();
		while ( resultSetIterator.hasElement() ) {
			switch ( ErsConstants.Element.getElement( resultSetIterator.getElementName() ) ) {
			
			case DATA_SET :
				guidList = ErsXmlUtils.getGuidList( resultSetIterator );
				break;
				
			default :
			}
			
			resultSetIterator.getNext();
		}
		
		if ( guidList == null ) {
			LogSystem.warn( ErsTreeModificationBuilder.class, "Empty or unrecognized results in updateSoftDelete" );
		}
		else {
			// Undelete clears the soft delete set to null on each listed object held locally.
			// Unlike soft delete and purge, it does not pass the guids to notifyServerGuids.
			for( final Guid guid : guidList ) {
				final HierarchyObject obj = objectManager.find( guid );
				if ( obj != null ) obj.setSoftDeleteSet( null );
			}
		}
	}
	
 	 /**
 	  * Writes the same single-object DATA_SET body as soft delete and undelete.
 	  */
 	 static ErsCommandUpdater writePurge( final ErsStream stream, final Operation operation) {
 		stream.openElement( Element.DATA_SET );
 		stream.writeGuidList( Element.OBJECT, Collections.singletonList( operation.getPrimaryObject().getGuid() ) );
 		stream.closeElement();
		    
		return purgeUpdater;
	}
	
	static void updatePurge( final XmlResultIterator iterator, final ObjectManager objectManager ) {
		List<Guid> guidList = null;
		XmlResultIterator resultSetIterator = iterator.getChildIterator();
		while ( resultSetIterator.hasElement() ) {
			switch ( ErsConstants.Element.getElement( resultSetIterator.getElementName() ) ) {
			
			case DATA_SET :
				guidList = ErsXmlUtils.getGuidList( resultSetIterator );
				break;
				
			default :
			}
			
			resultSetIterator.getNext();
		}
		
		if ( guidList == null ) {
			LogSystem.warn( ErsTreeModificationBuilder.class, "Empty or unrecognized results in updatePurge" );
		}
		else {
			// Purge changes no local object here; it only passes the returned guids to
			// notifyServerGuids.
			objectManager.notifyServerGuids( guidList );
		}
	}


	/**
	 * The operation must be a MoveTreeOperation; any other type fails at the cast.
	 */
	static ErsCommandUpdater writeMove( final ErsStream stream, final Operation operation) {
		final MoveTreeOperation mto = (MoveTreeOperation) operation;
		stream.openElement( Element.MOVE_DETAILS );
		// The parent id and position attributes must be written before the child OBJECT is opened.
		// Opening a child closes this tag, and writeAttribute then throws CLOSED_ELEMENT.
		stream.writeAttribute( Attribute.PARENT_ID, mto.getToParent().getGuid() );
		stream.writeAttribute( Attribute.POSITION,  mto.getChildSequence() );
		stream.openElement( Element.OBJECT );		
		stream.writeAttribute( mto.getPrimaryObject().getGuid() );
		stream.closeElement();
		// The first closeElement short-closes OBJECT; this second one closes MOVE_DETAILS.
		stream.closeElement();
		
		return moveUpdater;
	}

	static void updateMove( final XmlResultIterator iterator,
							final ObjectManager objectManager,
							final TypeSystemAccesser typeSystemManager ) {
		XmlResultIterator resultSetIterator = iterator.getChildIterator();
		while ( resultSetIterator.hasElement() ) {
			switch ( ErsConstants.Element.getElement( resultSetIterator.getElementName() ) ) {
			
			case DATA_SET: {
				// Each DATA_SET's children go to ErsHierarchyObjectBuilder.updateObjects together
				// with the type system. Unlike the other update methods, no warning is logged when
				// no DATA_SET is found.
				ErsHierarchyObjectBuilder.updateObjects( resultSetIterator.getChildIterator(), objectManager, typeSystemManager );
				break;
			}
			
			default :
			}
			
			resultSetIterator.getNext();
		}
	}
	
 	/**
 	 * The updaters hold no fields, so one shared instance per command kind serves every call. Only
 	 * moveUpdater passes typeSystemManager on.
 	 */
 	private final static ErsCommandUpdater softDeleteUpdater = new ErsCommandUpdater()
 	{
 		@Override
 		public void handleResult( final XmlResultIterator iterator,
						 		  final ObjectManager objectManager,
						 		  final TypeSystemAccesser typeSystemManager ) {
 			 updateSoftDelete( iterator, objectManager);	
 		}
	}; 	
 	
 	private final static ErsCommandUpdater purgeUpdater = new ErsCommandUpdater()
 	{
 		@Override
 		public void handleResult( final XmlResultIterator iterator,
						 		  final ObjectManager objectManager,
						 		  final TypeSystemAccesser typeSystemManager ) {
 			 updatePurge( iterator, objectManager);
 		}
	}; 	
 	
 	private final static ErsCommandUpdater moveUpdater = new ErsCommandUpdater()
	{
		@Override
		public void handleResult( final XmlResultIterator iterator,
						 		  final ObjectManager objectManager,
						 		  final TypeSystemAccesser typeSystemManager ) {
			 updateMove( iterator, objectManager, typeSystemManager);	
		}
	}; 	
 	
 	private final static ErsCommandUpdater undeleteUpdater = new ErsCommandUpdater()
 	{
 		@Override
 		public void handleResult( final XmlResultIterator iterator,
						 		  final ObjectManager objectManager,
						 		  final TypeSystemAccesser typeSystemManager ) {
 			 updateUndelete( iterator, objectManager);	
 		}
	}; 	

}
