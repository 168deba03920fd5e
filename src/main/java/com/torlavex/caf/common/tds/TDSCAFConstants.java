/*
 * Keys used to read directory settings from the configuration map, plus command and field names
 * for directory requests.
 */
package com.torlavex.caf.common.tds;

public class TDSCAFConstants {
	
	public static final String GET_EXTENDED_ATTRIBUTES = "getExtendedAttributes";
	public static final String GET_FACILITY_DETAILS = "getFacilityDetails";
	public static final String FACILITY_TYPES = "facilityTypes";
	
	public static final String  TDS_CTXT = "TDS_CTXT";
    /**
     * These three entries must all be present for CAFConfigHandler.getTDSContext to build a
     * context; the port and SSL flag arrive as strings.
     */
    public static final String  TDS_LOCATION = "TDS_LOCATION";
    public static final String  TDS_PORT = "TDS_PORT";
    public static final String  TDS_SSL_ENABLED = "TDS_SSL_ENABLED";
    public static final String  TDS_SSO_TOKEN = "tdsSSOToken";
}
