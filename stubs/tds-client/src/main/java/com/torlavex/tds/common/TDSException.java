/*
 * Stand-in for the directory (TDS) client library's TDSException, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.common;

/**
 * Thrown for a failure reported by the directory client library.
 */
public class TDSException extends Exception {

	private static final long serialVersionUID = 1L;

	public TDSException(String message) {
		super(message);
	}
}
