package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;

/**
 * Implementation of a node in the gfTree.
 * 
 * 
 */
public class DocumentTreeNodeImpl extends TreeNodeImpl implements DocumentTreeNode  {
    
    /** Index of this baseline */
    private final BaselineIndexType baselineIndex;
    
    /** The number of baselines of this node */
    private final int baselineCount;
    
    /** true if node is a baseline */
    private final boolean isBaselined;

    /** Last modified timestamp */
    private final long lastModifiedTimestamp;
    
    /** name of the baseline, null if not baseline */
    private String baselineName = null;
    	
    /**
     * Constructor with all members defined
     * 
     * @param guid the object guid of the VO object
     * @param baselineIndex if it is a baseline
     * @param lastModifiedTimestamp if it is a project folder document
     * @param baselineCount number of baselines
     * @param isBaselined - is the object baselined
     * @param userPermissions - user permissions
     */
    public DocumentTreeNodeImpl(Guid guid, BaselineIndexType baselineIndex, long lastModifiedTimestamp, int baselineCount, boolean isBaselined, UserPermissions userPermissions) {
        // The baseline name is the only field that can change after construction, and it is null
        // unless set.
        super(guid, userPermissions);
        
        this.baselineIndex = baselineIndex;
        this.lastModifiedTimestamp = lastModifiedTimestamp; 
        this.baselineCount = baselineCount;
        this.isBaselined = isBaselined;
    }

    /**
     * @see DocumentTreeNode#getBaselineCount()
     */
    public int getBaselineCount() {
        return baselineCount;
    }

    /**
     * @see DocumentTreeNode#getBaselineIndex()
     */
    public BaselineIndexType getBaselineIndex() {
        return baselineIndex;
    }

    /**
     * @see DocumentTreeNode#getLastModifiedTimestamp()
     */
    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
    
    /**
     * @see DocumentTreeNode#isBaselined()
     */
    public boolean isBaselined() {
        return isBaselined;
    }

    /**
     * @param baselineName Name to be binded for the node, NULL if not a baseline
     */
    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }

    /**
     * @return Name of the document baseline
     */
    public String getBaselineName() {
        return baselineName;
    }
}
