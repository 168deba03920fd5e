/*
 * The contract for any component that serves one servlet request and writes its own response.
 */
package com.torlavex.caf.communication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestHandler {
	void handleRequest(HttpServletRequest req, HttpServletResponse response) throws Exception;
}
