/*
 * Shared string keys for the serialized request maps sent to the configuration service and for the
 * JSON results built from directory lookups.
 */
package com.torlavex.caf.common.caf;

public class CAFConstants {

	/**
	 * Values for the COMMAND entry of a request map; CONFIG_PARAMS keys the parameter map that a
	 * SET_CONFIG_PARAMS request carries.
	 */
	public static final String SET_CONFIG_PARAMS = "SET_CONFIG_PARAMS";
	public static final String GET_CONFIG_PARAMS = "GET_CONFIG_PARAMS";
	public static final String CONFIG_PARAMS = "CONFIG_PARAMS";
	public static final String COMMAND = "COMMAND";
	public static final String APP_UID = "APP_UID";
	public static final String APPLICATION_UID = "applicationUid";
	public static final String COMMON_NAME = "cn";
	public static final String USER_UID = "userUid";
	public static final String USERS = "users";
	public static final String BASE_URL = "baseUrl";
	public static final String FACILITY_STATUS = "facilityStatus";
	public static final String FACILITY_TYPE = "facilityType";
	public static final String FACILITY_ATTRIBUTES = "facilityAttributes";
	public static final String PAYLOAD = "payload";
	public static final String OPERATION = "operation";
	public static final String CLIENT_REQUEST = "clientRequest";
	/**
	 * Both user lookups in TDSHandler put these two keys in every result they return.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILURE_REASON = "failureReason";
}
