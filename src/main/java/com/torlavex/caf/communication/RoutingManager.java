/*
 * Dispatches a servlet request to registered handlers by prefix-matching the path info after a
 * configured root path is stripped. setServices compiles each path key into an anchored regex.
 * handleRequest removes rootPath and then calls every handler whose pattern matches the rest.
 * Because the class is itself a RequestHandler, one router can be registered inside another.
 */
package com.torlavex.caf.communication;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoutingManager implements RequestHandler {
	
	Log logger = LogFactory.getLog(RoutingManager.class);
	
	protected String rootPath;

	protected Map<Pattern, RequestHandler> services;
	
	public RoutingManager() {
		rootPath = "";
		services = new HashMap<Pattern, RequestHandler>();
	}
	
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	protected void registerService(String path, RequestHandler service) {
		// The path text goes into the regex unquoted, so any regex metacharacters in it act as
		// syntax. With path "/er", the pattern matches "/er", "/er/x" and "/erx".
		Pattern p = Pattern.compile("^" + path + ".*$");
		services.put(p, service);
	}
	
	public void setServices(Map <String, RequestHandler> services) {
		for (String path: services.keySet()) {
			RequestHandler service = services.get(path);
			registerService(path, service);
		}
	}
	
	private String getPathToRoute(String path) {
		checkPath(path);
		
		return path.substring(rootPath.length());
	}
	
	private void checkPath(String path) {
		// A root that does not start the path throws. An empty root always passes, because
		// indexOf("") is 0. A null path info fails here with NullPointerException.
		if (path.indexOf(rootPath) != 0) {
			throw new RuntimeException("Error the path: " + path + " doesn't match the RoutingManagers rootPath : " + rootPath);
		}
	}
	
	public void handleRequest(HttpServletRequest req, HttpServletResponse response) throws Exception {
		String routePath = getPathToRoute (req.getPathInfo());
		// Matching continues after a hit, so every overlapping prefix runs, in HashMap order. If
		// no pattern matches, nothing is written.
		for (Pattern p: services.keySet()) {
			if (p.matcher(routePath).matches()) {
				RequestHandler service = services.get(p);
				service.handleRequest(req, response);
			}
		}
	}
}
