package com.torlavex.caf.common.tds.er;

/**
 * This entity class is meant to hold information about each relationship on particular object id
 * 
 * 
 */
public class ERBean {

    // This field will hold the remote repository id for the relationship
    private String remRepID;

    // This field will hold the remote object id for the relationship
    private String remObjID;

    // This field will hold the remote object description for the relationship
    private String remObjDesc;

    // This field will hold the relationship type
    private String relType;

    // This field will hold the remote object type
    private String remObjType;

    // This field will hold the relationship URN
    private String relURN;

    // Flag which will identify whether relationship is marked for deletion or not
    // True: it is marked for deletion
    // False: it is not marked for deletion
    private boolean isSoftDeleted;

    
    /**
     * Leaves every String null and isSoftDeleted false. ERHandler builds beans this way and then
     * fills them through the setters.
     */
    public ERBean(){
    	
    }
    /**
     * The argument order differs from the field order: relURN comes before isSoftDeleted, and
     * remObjType is last. Callers passing positional strings must follow this order, because
     * swapping two String arguments still compiles.
     */
    public ERBean(String remRepID, String remObjID, String remObjDesc,	String relType,	String relURN, 	boolean isSoftDeleted,String remObjType) {
		super();
		this.remRepID = remRepID;
		this.remObjID = remObjID;
		this.remObjDesc = remObjDesc;
		this.relType = relType;
		this.relURN = relURN;
		this.isSoftDeleted = isSoftDeleted;
		this.remObjType = remObjType;
		

    }

	/**
	 * This method gets the remote object repository id for the relationship
	 * 
	 * @return the remRepID
	 */
	public String getRemRepID() {
		// The getters define the JSON keys of each relationship entry, because ERHandler
		// serializes this bean through JSONSerializer.toJSON. Renaming a getter changes the
		// payload that clients read.
		return remRepID;
	}

	/**
	 * This method sets the remote object repository id for the relationship
	 * 
	 * @param remRepID
	 *            the remRepID to set
	 */
	public void setRemRepID(String remRepID) {
		this.remRepID = remRepID;
	}

	/**
	 * This method gets the remote object ID for the relationship
	 * 
	 * @return the remObjID
	 */
	public String getRemObjID() {
		return remObjID;
	}

	/**
	 * This method sets the remote object ID for the relationship
	 * 
	 * @param remObjID
	 *            the remObjID to set
	 */
	public void setRemObjID(String remObjID) {
		this.remObjID = remObjID;
	}

	/**
	 * This method gets the remote object description for the relationship
	 * 
	 * @return the remObjDesc
	 */
	public String getRemObjDesc() {
		return remObjDesc;
	}

	/**
	 * This method sets the remote object description for the relationship
	 * 
	 * @param remObjDesc
	 *            the remObjDesc to set
	 */
	public void setRemObjDesc(String remObjDesc) {
		this.remObjDesc = remObjDesc;
	}

	/**
	 * This method gets the relationship type
	 * 
	 * @return the relType
	 */
	public String getRelType() {
		return relType;
	}

	/**
	 * This method sets the relationship type
	 * 
	 * @param relType
	 *            the relType to set
	 */
	public void setRelType(String relType) {
		this.relType = relType;
	}

	/**
	 * This method gets the relationship URN
	 * 
	 * @return the relURN
	 */
	public String getRelURN() {
		return relURN;
	}

	/**
	 * This method sets the relationship URN
	 * 
	 * @param relURN
	 *            the relURN to set
	 */
	public void setRelURN(String relURN) {
		this.relURN = relURN;
	}

	/**
	 * This method gets the Flag which will identify whether relationship is marked for deletion or not
	 * 
	 * @return the isSoftDeleted
	 */
	public boolean getIsSoftDeleted() {
		// The JSON property comes from this getter's name, so the flag appears in the output as
		// isSoftDeleted.
		return isSoftDeleted;
	}


	/**
	 * This method sets the Flag which will identify whether relationship is marked for deletion or not
	 * 
	 * @param isSoftDeleted
	 *            the isSoftDeleted to set
	 */
	public void setIsSoftDeleted(boolean isSoftDeleted) {
		// Carries the relationship's marked-for-delete state as reported by the relationship
		// object.
		this.isSoftDeleted = isSoftDeleted;
	}

	/**
	 * @return the remObjType
	 */
	public String getRemObjType() {
		return remObjType;
	}

	/**
	 * @param remObjType the remObjType to set
	 */
	public void setRemObjType(String remObjType) {
		this.remObjType = remObjType;
	}

	
	
}
