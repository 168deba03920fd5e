/*
 * Stand-in for the licensing client library's LicenseControl, which can't be had here (stubs/licensing-client,
 * README). The stand-in's factory never hands one out.
 */
package com.torlavex.licensing;

import java.util.EventListener;

/**
 * The settings of the connection to the licence server.
 */
public interface LicenseControl {

	void useManualHeartbeats() throws LicenseException;

	void setHeartbeatListener(EventListener listener) throws LicenseException;
}
