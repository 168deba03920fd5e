package com.torlavex.festival.redirector;

public class RedirectorHelper {

	/**
	 * Generates a URL to the DWA application including the original parameters
	 * supplied to DOORS Redirector.
	 * 
	 * @param requestQueryString The query string from the request which invoked this
	 * servlet.
	 * 
	 * @return A String representing the URL to the DWA application.
	 * 
	 * @throws ConfigurationException If DWA cannot be found in the configuration.
	 */
	public static String makeDwaUrl(String requestQueryString) throws ConfigurationException {
        String dwaPrefix = Configuration.getInstance().getProperty(Configuration.Parameter.DWA_URL_PREFIX);
	    // An empty prefix counts as unset; a prefix of only spaces passes this check and becomes
	    // an empty string after trim.
	    if(null != dwaPrefix && 0 != dwaPrefix.length()) {
	    	final StringBuffer buffer = new StringBuffer(dwaPrefix.trim());
	    	appendAllrequestParameters(buffer, requestQueryString);
	        return buffer.toString();
	    }
	    else {
	    	throw new ConfigurationException("DWA location not known - must be set in configuration");
	    }
	}

	public static void appendAllrequestParameters(StringBuffer buffer, String requestQueryString) {
		// A '?' is always added, so a prefix that already holds a query string gets a second one;
		// a null query string is appended as the text "null".
		buffer.append('?');
		buffer.append(requestQueryString);
	}
	
	
	/**
	 * Same as makeDwaUrl, but reads DOORS_URL_PREFIX.
	 */
	public static String makeDoorsUrl(String requestQueryString) throws ConfigurationException {
        String dwaPrefix = Configuration.getInstance().getProperty(Configuration.Parameter.DOORS_URL_PREFIX);
	    if(null != dwaPrefix && 0 != dwaPrefix.length()) {
	    	final StringBuffer buffer = new StringBuffer(dwaPrefix.trim());

	    	appendAllrequestParameters(buffer, requestQueryString);
	        return buffer.toString();
	    }
	    else {
	    	throw new ConfigurationException("DOORS location not known - must be set in configuration");
	    }
	}
}
