/*
 * Client for a remote configuration service reached over HTTP. Each call posts a Java-serialized
 * map holding a command and, where a result is expected, reads the reply as a serialized object.
 * getInstance keeps one shared handler, and getConfigParams fetches the parameter map.
 * getTDSContext turns three entries of that map into a cached TDSContext. setConfigParams pushes a
 * map the same way but reads no reply object.
 */
package com.torlavex.caf.common.caf;

import com.torlavex.caf.common.tds.TDSCAFConstants;
import com.torlavex.caf.common.tds.TDSContext;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CAFConfigHandler {

	/**
	 * Shared handler, set by the first getInstance call. Its host and port then stay fixed for
	 * every later caller, whatever arguments they pass.
	 */
	private static CAFConfigHandler instance;		
	private static final String REQUEST_URL = "/caf/controller/CAFService";
	private static final String REQUEST_PROTOCOL = "http";
	
	private TDSContext tdsContext = null;
	
	private String cafHost;
	private int cafPort;
	
	/**
	 * Builds one connection up front so URL errors surface from getInstance rather than from the
	 * first request; that connection is then discarded.
	 */
	private CAFConfigHandler(String host, int port) throws MalformedURLException, IOException {
		cafHost = host;
		cafPort = port;
		//Get HTTP Connection at initialisation to get the error right before attempting request
		getHttpURLConnection();
	}
	
	private CAFConfigHandler() {
				
	}
	
	public static CAFConfigHandler getInstance(String host, int port) throws MalformedURLException, IOException {
		if(instance == null) {
			instance = new CAFConfigHandler(host, port);
		}
		return instance;
	}	
	
	/**
	 * Sends the map under CONFIG_PARAMS. Opening and closing the response stream makes the
	 * connection finish the exchange, and an HTTP error status then comes back as an IOException.
	 */
	public void setConfigParams(Map<String, String> configParams) throws IOException {
		Map<String, Object> request = new HashMap<String, Object>();
		
		request.put(CAFConstants.COMMAND, CAFConstants.SET_CONFIG_PARAMS);
		request.put(CAFConstants.CONFIG_PARAMS, configParams);
		HttpURLConnection connection = getHttpURLConnection();
		sendRequest(connection, request);
		connection.getInputStream().close();
	}
	
	public Map<String, String> getConfigParams() throws IOException {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put(CAFConstants.COMMAND, CAFConstants.GET_CONFIG_PARAMS);
		HttpURLConnection connection = getHttpURLConnection();
		sendRequest(connection, request);
		Map<String, String> configParams = null;
		ObjectInputStream input = null;
		try {
			// Every class descriptor in the reply, nested ones included, must pass
			// isConfigParamsClass, so only strings and java.util maps are read; anything else
			// fails with InvalidClassException.
			input = new ObjectInputStream(connection.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cls = super.resolveClass(desc);
					if(!isConfigParamsClass(cls)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in configuration response");
					}
					return cls;
				}
			};
			// A ClassNotFoundException leaves configParams null, so callers must expect null as
			// well as a map.
			configParams = (Map)input.readObject();
		} catch(ClassNotFoundException e) {
			
		} finally {
			try {
				if(input != null) {
					input.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return configParams;
	}
	
	public TDSContext getTDSContext() throws IOException {
		// The context is built once. If any of the three entries is missing it stays null, and the
		// next call asks the service again. Example: TDS_PORT "389" and TDS_SSL_ENABLED "TRUE"
		// give port 389 with SSL on, since parseBoolean ignores case. A non-numeric port throws
		// NumberFormatException.
		if(tdsContext == null) {
			Map configParams = getConfigParams();
			String tdsLocation = (String)configParams.get(TDSCAFConstants.TDS_LOCATION);
			String tdsPortStr = (String)configParams.get(TDSCAFConstants.TDS_PORT);
			String tdsSSLStr = (String)configParams.get(TDSCAFConstants.TDS_SSL_ENABLED);
			if(tdsLocation != null && tdsPortStr != null && tdsSSLStr != null) {
				int tdsPort = Integer.parseInt(tdsPortStr);
				boolean tdsSSLEnabled = Boolean.parseBoolean(tdsSSLStr);
				tdsContext = TDSContext.getInstance(tdsLocation, tdsPort, tdsSSLEnabled);
			}
		}
		return tdsContext;
	}	
	
	/**
	 * Accepts String and any Map type in the java.util package, such as HashMap or TreeMap; maps
	 * from other packages fail the check.
	 */
	private static boolean isConfigParamsClass(Class<?> cls) {
		if(cls == String.class) {
			return true;
		}
		return Map.class.isAssignableFrom(cls) && cls.getName().startsWith("java.util.");
	}
	
	/**
	 * Closing the stream after the flush ends the request body; errors on close are only printed.
	 */
	private void sendRequest(HttpURLConnection connection, Map<String, Object> request) throws IOException {		
		ObjectOutputStream output = null;
			try {
				//Request is sent
				output = new ObjectOutputStream(connection.getOutputStream());
				output.writeObject(request); 
				output.flush();				
			} finally {
				try {
					if(output != null) {
						output.close();				
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	private HttpURLConnection getHttpURLConnection() throws MalformedURLException, IOException {
		URL url = new URL(REQUEST_PROTOCOL, cafHost, cafPort, REQUEST_URL);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		return connection;
	}
}
