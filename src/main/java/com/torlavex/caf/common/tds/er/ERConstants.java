/*
 * Shared string keys and values that ERHandler reads from request JSON and writes into response
 * JSON, so callers must use the same spellings.
 */
package com.torlavex.caf.common.tds.er;

public class ERConstants {

	/**
	 * Written as the failure reason on success, so callers get an empty string rather than a
	 * missing key.
	 */
	public static final String BLANK_STRING = "";
	
	/**
	 * Most handlers put these strings, not booleans, under SUCCESS_FLAG; generateFacilityURL,
	 * getIntegrationModel and getFailureJSON put boolean values instead.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String SUCCESS_FLAG = "success";
	public static final String FAILURE_REASON = "failureReason";
	public static final String ERR_MSG = "errMsg";
	public static final String SERVER_CAUSE = "serverCause";
	public static final String PAYLOAD = "payload";
	public static final String RESULT_PAYLOAD = "resultPayload";
	/**
	 * Read as the delete request key and written as the key holding the new URN after a create.
	 */
	public static final String RELATIONSHIP_URN = "relURN";
	public static final String REPOSITORY_ID = "repID";
	/**
	 * In responses this key holds only the text after the last colon of the URN, e.g. "42" for
	 * urn:torlavex:R1:42.
	 */
	public static final String OBJECT_ID = "objID";
	public static final String RELATIONSHIP_CONTEXT = "ctxt";
	public static final String RELATIONSHIP_END_ID = "relEndID";
	public static final String DESCRIPTION = "desc";
	public static final String SEARCH_KEY = "searchKey";
	public static final String IS_CONTEXT = "isContext";
	public static final String RELATIONSHIPS_INFO = "relInfo";
	public static final String TOOL_ID = "toolID";
	public static final String FACILITY_URL = "facilityURL";
	public static final String RELATIONSHIPS_MODEL = "relModel";
	public static final String RESPONSE = "response";
	public static final String REQUIREMENT_TYPE = "Requirement";
	public static final String MODEL_TYPE = "Model Diagram";
	public static final String WORK_ITEM_TYPE = "Work Item";

}
