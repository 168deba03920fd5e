/*
 * Stand-in for the directory (TDS) client library's TDSExternalRelationshipException, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.common;

/**
 * Thrown for a failure of the external relationship store.
 */
public class TDSExternalRelationshipException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSExternalRelationshipException(String message) {
		super(message);
	}
}
