/*
 * Reads a Java-serialized map from the request body and acts on its COMMAND entry.
 * SET_CONFIG_PARAMS merges new parameters into the map held in the servlet context under
 * CONFIG_PARAMS and may rebuild the TDSContext stored as TDS_CTXT. TDSServiceManager and
 * ERServiceManager read that TDSContext. GET_CONFIG_PARAMS writes the current parameter map back
 * as a serialized object.
 */
package com.torlavex.caf.services;

import com.torlavex.caf.common.tds.TDSContext;
import com.torlavex.caf.communication.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CAFServiceManager implements RequestHandler {

	private static final Set<String> ACCEPTED_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.String",
			"java.util.HashMap",
			"java.util.LinkedHashMap",
			"java.util.Hashtable",
			"java.util.TreeMap"));

	private ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only the five listed class names may be resolved; any other class in the stream
				// makes readObject throw InvalidClassException before that class is loaded.
				if (!ACCEPTED_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in request");
				}
				return super.resolveClass(desc);
			}
		};
	}

	public void handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {
		ObjectInputStream in = null;
		ObjectOutputStream out = null;
		
		try {
			in = createObjectInputStream(req.getInputStream());
	
			@SuppressWarnings("unchecked")
			Map<String, Object> clientReq = (Map<String, Object>) in.readObject();
	
			// A missing COMMAND throws NullPointerException on the next line. A command other than
			// the two below does nothing and writes no body.
			String command = (String) clientReq.get("COMMAND");
	
			if (command.equalsIgnoreCase("SET_CONFIG_PARAMS")) {
				Map<String, String> configParams = getCurrConfigParams(req);
				@SuppressWarnings("unchecked")
				Map<String, String> newParams = (Map<String, String>) clientReq.get("CONFIG_PARAMS");
				// putAll changes the map held by the servlet context in place, so later
				// GET_CONFIG_PARAMS calls see the merged values. This line throws if CONFIG_PARAMS
				// was never set.
				configParams.putAll(newParams);

				// Only the newly sent parameters are checked, so the context is rebuilt only when
				// this request itself carries all three TDS keys.
				setTDSContext(newParams, req);

			} else if (command.equalsIgnoreCase("GET_CONFIG_PARAMS")) {
				Map<String, String> configParams = getCurrConfigParams(req);

				out = new ObjectOutputStream(res.getOutputStream());
				out.writeObject(configParams);
				out.flush();
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getCurrConfigParams(HttpServletRequest req) {
		return (Map<String, String>) req.getSession().getServletContext().getAttribute("CONFIG_PARAMS");
	}

	private void setTDSContext(Map<String,String> configParams, HttpServletRequest req) {
		String tdsLocation = configParams.get("TDS_LOCATION");
        String tdsPort = configParams.get("TDS_PORT");
        String isTDSSSLEnabled = configParams.get("TDS_SSL_ENABLED");
        // Integer.parseInt throws NumberFormatException for a non-numeric port.
        // Boolean.parseBoolean gives false for anything other than "true", ignoring case.
        if((tdsLocation != null) && (tdsPort != null) && (isTDSSSLEnabled != null)) {
        	
	        TDSContext tdsCtxtObj = TDSContext.getInstance(tdsLocation, Integer.parseInt(tdsPort),Boolean.parseBoolean(isTDSSSLEnabled));
	
	        req.getSession().getServletContext().setAttribute("TDS_CTXT", tdsCtxtObj);
        }
	}
}
