/*
 * Stand-in for the directory (TDS) client library's FacilityType, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

/**
 * The kinds of facility; a facility's tdsApplicationServerFacilityType holds one's name.
 */
public enum FacilityType {
	FACILITY_RICH_CLIENT, FACILITY_WEB_CLIENT
}
