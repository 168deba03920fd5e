package com.torlavex.festival.redirector;

/**
 * Builds redirect URLs from the configured prefixes and the incoming query string.
 */
public class RedirectorHelper {

    /**
     * This method constructs the url of DWA instance to redirect out of request parameters and configuration.
     * 
     * @param requestQueryString request url query.
     * @return constructed url
     * @throws ConfigurationException
     */
    @SuppressWarnings("FS_BAD_FILE_SEPARATOR")
    public static String makeDwaUrl(String requestQueryString) throws ConfigurationException {
        
        
        // This may construct the Configuration and therefore create or rewrite the config file.
        String dwaPrefix = Configuration.getInstance().getProperty(Configuration.Parameter.DWA_URL_PREFIX);
        // DWA location not known - must be set in configuration
        if (null == dwaPrefix || dwaPrefix.length() == 0) {
            // An empty or missing prefix is refused, so a relative URL made of just the query is
            // never produced.
            throw new ConfigurationException("DWA location not known - must be set in configuration");
        }

        // Build a string buffer for the DWA URL to go to...
        StringBuffer buffer = new StringBuffer(dwaPrefix.trim());

        // Copy the request string to the target URL, so that no parameters be lost
        appendAllrequestParameters(buffer, requestQueryString);
        
        return buffer.toString();
    }
    
    // Appends the request query string to the buffer.
    public static void appendAllrequestParameters(StringBuffer buffer, String requestQueryString) {
        // '?' is always added. A null query string is appended as the text "null", and a prefix
        // that already has a query gets a second '?'.
        buffer.append('?');
        buffer.append(requestQueryString);
    }


    /**
     * This method constructs the url of DOORS instance to redirect out of request parameters and configuration.
     * 
     * @param requestQueryString request url query.
     * @return constructed url
     * @throws ConfigurationException
     */
    @SuppressWarnings("FS_BAD_FILE_SEPARATOR")
    public static String makeDoorsUrl(String requestQueryString) throws ConfigurationException {
        
        // Same rules as makeDwaUrl, using the DOORS prefix.
        String doorsPrefix = Configuration.getInstance().getProperty(Configuration.Parameter.DOORS_URL_PREFIX);
        
        // DOORS location not known - must be set in configuration
        if (null == doorsPrefix || doorsPrefix.length() == 0) {
            throw new ConfigurationException("DOORS location not known - must be set in configuration");
        }

        // Build a string buffer for the DOORS URL to go to...
        StringBuffer buffer = new StringBuffer(doorsPrefix.trim());

        // Copy the request string to the target URL, so that no parameters be lost
        appendAllrequestParameters(buffer, requestQueryString);
        
        return buffer.toString();
    }
    
}
