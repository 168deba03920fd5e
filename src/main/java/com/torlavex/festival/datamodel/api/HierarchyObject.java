package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.data.DataObjectManager;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;

import java.util.Collection;
import java.util.List;

/**
 * An object in the document hierarchy: attributes, locking, deletion, moving, links and child
 * ordering. The methods grouped as rebuild and internal setters exist to bring the local copy in
 * line with the server.
 */
public interface HierarchyObject extends DataModelObject{
	
	public boolean isChanged();
	public LockId		getLockId();
	public LockStatus	getLockStatus();
	/**
	 * Takes the lock for the given attribute definition. Throws ObjectLockFailedException
	 * when the lock is refused, and returns a list of guids.
	 */
	public GuidList 	obtainLock( Guid attributeDefinitionGuid ) throws ObjectLockFailedException;
	public void 		releaseLock();
	public void 		setLockType( LockInfo.LockType lockType, LockId lockId );
	public boolean          isLocked();
	public boolean          isMandatoryLockReleasePending();
	public boolean		hasExplicitLock();
	
	
	/**
	 * The four changeAttribute forms select the attribute by guid, by definition or by name; the
	 * guid form takes a raw DRML value, and the others take display text.
	 */
	public void changeAttribute( Guid attributeGuid, DrmlValue value );
	public void changeAttribute(AttributeDefinition attributeDefinition, String displayValue);
	public void changeAttribute(String attributeDefinitionName, String value);
	public void changePrimaryAttribute(String value);
			
	// attributes	
	public String getAttribute(AttributeDefinition attDef);
	public String getAttribute(Guid attributeDefinitionGuid);
	public DrmlValue getValue(AttributeDefinition attDef);
	public DrmlValue getValue(Guid attributeDefinitionGuid);
	public DrmlValue getValue(String attributeDefinitionName);	
	
	public String getAttribute(String attributeDefinitionName);
	public String getPrimaryAttribute();
	public List<DrmlValue> getMainColumnValues();
	public List<Guid> getMainColumnAttributes();
	
	/**
	 * Returns a value inherited from above instead of one set on this object.
	 */
	public AttributeValue getInheritedAttributeValue(AttributeDefinition attDef);

	public boolean hasAttributeValue(String attDefName);
	public boolean hasAttributeValue(AttributeDefinition attDef);

	public boolean hasAttributeDefinition(String attDefName);
	public boolean hasAttributeDefinition(AttributeDefinition attDef);

	
	public void removeAttributeValue(String name);
	public void removeAttributeValue(AttributeDefinition attDef);
	

	public void refresh();

	public int getAbsoluteNumber();
	public String getParagraphNumber();
	public int getChildSequence();

	public List<Guid> getChildGuids();

	public Kind getKind();

	public Kind getSpecializedKind();
	public boolean isSoftDeleted();

	public boolean isHardDeleted();

	public void softDelete();

	public void hardDelete();

	/**
	 * SINGLE_OBJECT restores only this object; TREE also restores what lies under it.
	 */
	public void undelete( UndeleteScope undeleteScope );
	public void moveTo( HierarchyObject targetParent, MoveOptions moveOptions );
	/**
	 * Same as the other moveTo, but also gives the position the object takes among the target's
	 * children.
	 */
	public void moveTo(HierarchyObject targetParent, int targetChildSequence, MoveOptions moveOptions);

	public HierarchyObject getParent();

	public HierarchyObject getContainer();

	public List<HierarchyObject> getChildren();

	public Collection<Link> getInLinks();

	public Collection<Link> getOutLinks();

	public Collection<Link> getLinks();

	public Collection<HierarchyObject> getOutLinkedObjects();

	public Collection<HierarchyObject> getInLinkedObjects();

	public HierarchyObject createChild(Kind kind);

	public HierarchyObject createChild(Kind.KindType baseKind);

	public HierarchyObject createChild(Kind kind, int childSequence);

	public HierarchyObject createChild(Kind.KindType baseKind, int childSequence);

	public boolean instanceOf(Kind kind);

	public boolean instanceOf(Kind.KindType baseKind);

	public HierarchyObject findChild(String name);

	public DrmlValue getPicture();
	public void setPicture(DrmlValue picture);

	public Database getDatabase();
	/**
	 * Changes only the local list of children; any server-side change is left to the caller.
	 */
	public void removeChildInternal(HierarchyObject hierarchyObject);
	public void addChildInternal(HierarchyObject childHierarchyObject, int sequence);

	// Rebuild methods
	public void setChildSequence(int childSequence);
	
	
	/**
	 * When a new object gets created, its temporary guid must be swapped with the real guid;
	 * the parent of the new object should call updateChildTemporaryGuid.
	 * @param temporaryChild the temporary child object
	 * @param newChild the new child object
	 */
	public void updateChildTemporaryGuid(Guid temporaryChild, Guid newChild);
	/**
	 * Sets the parent reference only; the parent's own child list is not touched, so callers must
	 * keep the two consistent.
	 */
	public void setParentGuid(Guid parentObject);	
	
	public void softDeleteLocalHierarchy();
	public void undeleteLocalHierarchy();
		
	public void setAbsoluteNumber(int nbr);
	public void setContainerGuid(Guid containerGuid);
	public void setKind(Kind kind);

	public void setSoftDeleteSet(String softDeleteSet);
		
	public Collection<Guid> getInLinkGuids();
	public void setInLinkGuids(GuidList inLinkGuids);		

	public Collection<Guid> getOutLinkGuids();
	public void setOutLinkGuids(GuidList outLinkGuids);
				
	public void setAttribute(AttributeDefinition attDef, AttributeValue attributeValue);
	
	public void setChildGuids(GuidList childGuids);

	/**
	 * Called when the server reports a change to the children. When strictOrdering is false, the
	 * addition is matched to a queued child change by object id rather than taken from the front of the queue.
	 */
	public void notifyChildRemovedAtServer(HierarchyObject child);
	public void notifyChildAddedAtServer(HierarchyObject child,  boolean strictOrdering);

	public void setDataManager(DataObjectManager dataManager);
	/**
	 * Moves the guids this object depends on over to the given live guid.
	 */
	public void updateDependentGuids(Guid newLiveGuid);
	public void setParagraphNumberAttribute(Guid paragraphNumberAttributeGuid);
	
	public void setMainColumnAttributes(List<Guid> mainColumnAttributeGuids);
	public List<ExternalLink> getExternalLinks();	

    public void setUserPermissions(UserPermissions userPermissions);

    public UserPermissions getUserPermissions(); 
    
    public UserPermissions getUserPermissions(AttributeDefinition attributeDefinition);

    /**
     * True while some data, such as deferred paragraph number values, is still a placeholder.
     */
    public boolean containsDeferredData();
    
    
	//==== Inner Classes ====
	
	public static enum LockStatus
	{
		/**
		 * Indicates that there is either a locking container above, or no conatiner is
		 * locked, but apparently this object itself is not explicitly under lock
		 */
		NONE,
		
		/**
		 * Indicates that this object is itself actually locked
		 */
		EXPLICIT_NODE
		
	}
	

	public static enum UndeleteScope
	{
		SINGLE_OBJECT,
		TREE
	}
	
	
    /**
     * Defines options for the move operation.
     */
    public static enum MoveOptions
    {
        /**
         * Indicates that all links associated with this hierarchy element and its
         * child elements are to be moved along with the element.
         */
        INCLUDE_LINKS,
        
        /**
         * Indicates that all links should be silently deleted when moving this hierarchy
         * element and its children.
         */
        OBJECTS_ONLY
    }

}
