/*
 * Stand-in for the directory (TDS) client library's TDSSSOTimeOutException, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.common;

/**
 * Thrown for a single sign-on token that has timed out.
 */
public class TDSSSOTimeOutException extends TDSSSOException {

	private static final long serialVersionUID = 1L;

	public TDSSSOTimeOutException(String message) {
		super(message);
	}
}
