package com.torlavex.festival.redirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * Class that manages configuration settings for the redirector web application.
 */
public class Configuration {

    /**
     * An enumeration of configuration parameter keys.
     */
    public enum Parameter {
        
        /**
         * Key for the parameter that specifies the URL of the DOORS
         * redirector service.
         * <p>
         * This parameter may specify partial URLs.
         * </p> 
         */
        DOORS_URL_PREFIX	("doors.url.prefix"),
        
        /**
         * Key for the parameter that specifies the URL of the DWA
         * redirector service.
         * <p>
         * This parameter may specify partial URLs.
         * </p>
         * 
         */
        DWA_URL_PREFIX		("dwa.url.prefix");
        
        private final String value;

        Parameter (String value) {
            this.value = value;
        }
        
    }
    
    /**
     * The singleton instance of this class.
     */
    private static Configuration instance = null;
    
    /**
     * The underlying properties object used to manage key/value properties.
     */
    private Properties properties;
    
    
////////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION FILE SETTINGS (don't change)
    
    /**
     * The name of the environment variable holding the location of the LISA Festival
     * home directory.
     */
    private final static String FESTIVAL_HOME_ENV_NAME = "FESTIVAL_HOME";
    
    /**
     * The system property key for the location of the LISA Festival home directory.
     */
    private final static String FESTIVAL_HOME_SYSTEM_PROPERTY_NAME = "festival.home";
    
    /**
     * The name of the configuration file, relative to the LISA Festival home directory.
     */
    private final static String CONFIG_FILE_NAME = "config" + File.separator + "doorsRedirector.properties";
    
    /**
     * A comment for writing to configuration files that specifies when the file was written.
     */
    private final static String COMMENT_BASE = "Configuration written: ";
    
    /**
     * The full path/file name of the configuration file.
     */
    private String fullConfigFileName;
    
    /**
     * Static accessor method that returns the singleton instance of this class.
     * 
     * @return The singleton instance of this class.
     * 
     * @throws ConfigurationException If the configuration is not consistent with the available resources.
     */
    public static synchronized Configuration getInstance() throws ConfigurationException {
        
        // The check and creation both happen under the class lock, so concurrent first callers
        // share one instance; a constructor failure leaves the field null and the next call tries
        // again.
        if (instance == null) {
            instance = new Configuration();
        }
        
        return instance;
        
    }

    /**
     * Private constructor that loads the configuration settings from a matching configuration file
     * in the file system.  If no matching file can be found, a new configuration file is created
     * with default configuration values set in it.
     * 
     * @throws ConfigurationException If the configuration is not consistent with the available resources.
     */
    private Configuration() throws ConfigurationException {
        
        try {

            // An explicitly set festival.home system property wins over the FESTIVAL_HOME
            // environment variable; the variable is copied into the property only when the
            // property is absent.
            String festivalHomeEnvValue = System.getenv(FESTIVAL_HOME_ENV_NAME);
            if ( (null == System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME))
                    && festivalHomeEnvValue != null) {
                System.setProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME, festivalHomeEnvValue);
            }
            
            // If neither the property nor the variable is set this is null, and the length check
            // below throws a NullPointerException rather than a ConfigurationException.
            String festivalHomeDirName = System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME);
            // A trailing separator is added only when missing, so "/opt/fest" and "/opt/fest/"
            // both yield "/opt/fest/config/doorsRedirector.properties" on a Unix-style system.
            if ( festivalHomeDirName.length() < 1
                    || festivalHomeDirName.charAt(festivalHomeDirName.length() - 1) != File.separatorChar ) {

                festivalHomeDirName += File.separatorChar;
                
            }
            
            this.fullConfigFileName = festivalHomeDirName + CONFIG_FILE_NAME;
            
            File configFile = new File(this.fullConfigFileName);
            
            // A missing file is written with empty values first, so the load below always reads an
            // XML file this class produced; the config directory itself is not created here.
            if (! configFile.exists()) {
                createDefaultConfigFile();
            }
            
            // The stream is not closed after loading.
            InputStream inStream = new FileInputStream(configFile);
            // This replaces the properties object filled by createDefaultConfigFile, so the file
            // contents are the only source of values after construction.
            properties = new Properties();
            properties.loadFromXML(inStream);
            
        } catch (FileNotFoundException fnfe) {
            
            // This also covers failures from createDefaultConfigFile, which go through setProperty
            // and reuse this message wording.
            throw new ConfigurationException("Cannot find configuration file: "
                    + this.fullConfigFileName, fnfe);
            
        } catch (InvalidPropertiesFormatException ipfe) {
            
            throw new ConfigurationException("Invalid configuration file content: "
                    + this.fullConfigFileName, ipfe);
            
        } catch (IOException ioe) {
            
            throw new ConfigurationException("Cannot load configuration file: "
                    + this.fullConfigFileName, ioe);
            
        }
        
    }
    
    /**
     * Creates a default configuration file and sets its properties in memory.
     * 
     * @throws ConfigurationException If the default configuration file cannot be created.
     */
    private void createDefaultConfigFile() throws ConfigurationException {
        
        /*
         * Initialise properties object and set default values...
         */
        this.properties = new Properties();
        // no default values configured
        /*
         * Write default property values to the configuration file...
         */
        for (Parameter param : Parameter.values()) {
            
            // make sure a value exists for this parameter
            
            // the following will add the parameter to the file  
            // (if it isn't already there)...
            setProperty(param, "");

        }
        
    }
    
    /**
     * Returns the value of the specified property.
     * 
     * @param key The enumeration literal identifying the parameter.
     * 
     * @return The parameter value as a String, null if the parameter is not set.
     */
    public synchronized String getProperty(Parameter key) {
        
        // All errors that may occur at this point will have occurred during construction.
        
        return this.properties.getProperty(key.value);
        
    }
    
    /**
     * Sets the specified property and writes the configuration file back to the file system.
     * 
     * @param key The enumeration literal identifying the parameter.
     * 
     * @param value The new value to be set for the parameter.
     * 
     * @throws ConfigurationException If the configuration file cannot be written.
     */
    public synchronized void setProperty(Parameter key, String value)
        throws ConfigurationException {
        
        // The in-memory value changes before the write, so a failed write leaves memory and file
        // out of step.
        this.properties.setProperty(key.value, value);

        try {

            File configFile = new File(fullConfigFileName);
            // Opening the stream truncates the file, so every property is rewritten on each call,
            // not only the changed key.
            OutputStream outStream = new FileOutputStream(configFile);
            String comment = COMMENT_BASE + new Date(); // has embedded call to Date.toString()
            try {
                this.properties.storeToXML(outStream, comment);
            } finally {
                // Closing in finally releases the file handle even when storeToXML fails partway.
                outStream.close();
            }

        } catch (FileNotFoundException fnfe) {

            throw new ConfigurationException("Cannot find configuration file: "
                    + this.fullConfigFileName, fnfe);

        } catch (IOException ioe) {

            throw new ConfigurationException("Cannot write configuration file: "
                    + this.fullConfigFileName, ioe);

        }
        
    }

}
