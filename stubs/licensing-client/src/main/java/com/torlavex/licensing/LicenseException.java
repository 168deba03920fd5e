/*
 * Stand-in for the licensing client library's LicenseException, which can't be had here (stubs/licensing-client,
 * README).
 */
package com.torlavex.licensing;

/**
 * Thrown when a licence can't be had.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
