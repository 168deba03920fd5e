/*
 * Names the request parameter, JSON keys, configuration keys and operation codes used by the ER
 * service.
 */
package com.torlavex.caf.services.er;

/**
 * Constants related to the ER service component.
 */
public class ERServiceConstants {
	
	
	/**
	 * The TDS_LOCATION and TDS_PORT values equal the literal keys CAFServiceManager reads from its
	 * config map.
	 */
	public static final String TDS_ADMIN = "TDS_ADMIN";
	
	public static final String TDS_PASSWORD = "TDS_PASSWORD";

	public static final String TDS_LOCATION = "TDS_LOCATION";

	public static final String TDS_PORT = "TDS_PORT";
	
	public static final String APP_UID = "APP_UID";

	public static final String PYRAMID_APP_CONTEXT = "/pyramid";
  
	/**
	 * This is the request parameter name that ERServiceManager reads as a literal.
	 */
	public static final String CLIENT_REQUEST = "clientRequest";

	public static final String OPERATION = "operation";

	public static final String PAYLOAD = "payload";
	
	/**
	 * ERServiceManager compares these operation codes with equalsIgnoreCase, so
	 * "create_relationship" selects the same branch.
	 */
	public static final String CREATE_RELATIONSHIP = "CREATE_RELATIONSHIP";
	
	public static final String DELETE_RELATIONSHIP = "DELETE_RELATIONSHIP";
	
	public static final String GET_RELATIONSHIPS = "GET_RELATIONSHIPS";
	
	public static final String GET_BATCH_RELATIONSHIPS = "GET_BATCH_RELATIONSHIPS";
	
	public static final String GET_TOOLID = "GET_TOOLID";	
	
	public static final String GENERATE_FACILITYURL = "GENERATE_FACILITYURL";
	
	public static final String GET_INTEGRATION_MODEL = "GET_INTEGRATION_MODEL";
	
	
}
