package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

/**
 * Implementation of a node in the gfTree.
 * 
 * 
 */
public class TreeNodeImpl implements TreeNode  {

    /**
     * Make this object serializable
     */
    public static final long serialVersionUID = 1L;

    /** the guid of the Key object */ 
    private Guid guid;
    
    /** the guid of the Parent */
    private Guid parent;

    /** The type of the Node */
    private Node.Type type;
    
    /** The attribute value of the primary attribute */
    private String primaryAttributeValue;
    
    /** Is true if this is a logical deleted node */
    private boolean deleted = false;
    
    /** The user permissions of the node */
    private final UserPermissions userPermissions;
    
    /**
     * Constructor for node impl class
     *
     * @param guid the node guid
     * @param userPermissions the computed user permissions
     */
    public TreeNodeImpl(Guid guid, UserPermissions userPermissions) {
        this.guid = guid;
        this.userPermissions = userPermissions;
    }

    /**
     * @see Node#setParent(Guid)
     */
    public void setParent(Guid parent) {
        this.parent = parent;
    }
    
    /**
     * @see Node#getParent()
     */
    public Guid getParent() {
        return this.parent;
    }
    
    /**
     * @see Node#setType(Node.Type)
     */
    public void setType(Node.Type type) {
        this.type = type;
    }
    
    /**
     * @see Node#getType()
     */
    public Node.Type getType() {
        return this.type;
    }

    /**
     * @see Node#getGuid()
     */
    public Guid getGuid() {
        return this.guid;
    }
    
    /**
     * @see Node#setPrimaryAttributeValue(String)
     */
    public void setPrimaryAttributeValue(String primaryAttributeValue) {
        this.primaryAttributeValue = primaryAttributeValue;
    }
    
    /**
     * @see Node#getPrimaryAttributeValue()
     */
    public String getPrimaryAttributeValue() {
        return this.primaryAttributeValue;
    }

    /**
     * @see Node#isContainer()
     */
    public Boolean isContainer() {
        // This throws a NullPointerException if setType has not been called yet. A DOCUMENT or
        // BASELINE_ENTRY node counts both as a container and as a module.
        return (this.type.equals(Node.Type.DATABASE) || 
                this.type.equals(Node.Type.BASELINE_ENTRY) || 
                this.type.equals(Node.Type.DOCUMENT) ||
                this.type.equals(Node.Type.FOLDER) ||
                this.type.equals(Node.Type.PROJECT));
    }
    
    /**
     * @see Node#isModule()
     */
    public Boolean isModule() {
        return (this.type.equals(Node.Type.DOCUMENT) || 
                this.type.equals(Node.Type.BASELINE_ENTRY));                
    }

    /**
     * @see Node#isDeleted()
     */
    public boolean isDeleted() {
        return this.deleted;
    }
    
    /**
     * @see Node#setDeleted(boolean)
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @see TreeNode#getComputedPermissions()
     */
    public UserPermissions getComputedPermissions() {
        // The permissions are fixed at construction, while the guid is also never reassigned, but
        // the parent, the type, the primary attribute value and the deleted flag stay mutable.
        return this.userPermissions;
    }
}
