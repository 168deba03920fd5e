/*
 * Stand-in for the licensing client library's License, which can't be had here (stubs/licensing-client, README).
 * The stand-in's factory never hands one out.
 */
package com.torlavex.licensing;

/**
 * A licence: checked out, then checked back in.
 */
public interface License {

	void Out_Name() throws LicenseException;

	void In_Name() throws LicenseException;
}
