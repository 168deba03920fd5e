/*
 * Stand-in for the directory (TDS) client library's TDSSSOException, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.common;

/**
 * Thrown for a single sign-on failure.
 */
public class TDSSSOException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSSSOException(String message) {
		super(message);
	}
}
