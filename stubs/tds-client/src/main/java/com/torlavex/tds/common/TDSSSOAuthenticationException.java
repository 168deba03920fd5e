/*
 * Stand-in for the directory (TDS) client library's TDSSSOAuthenticationException, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.common;

/**
 * Thrown for a single sign-on token that does not authenticate.
 */
public class TDSSSOAuthenticationException extends TDSSSOException {

	private static final long serialVersionUID = 1L;

	public TDSSSOAuthenticationException(String message) {
		super(message);
	}
}
