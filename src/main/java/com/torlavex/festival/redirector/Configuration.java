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
 * Holds the redirector settings read from an XML properties file under the Festival home
 * directory. Every setProperty call rewrites the whole file, so the file always mirrors the
 * in-memory properties.
 */
public class Configuration {
	
	/**
	 * The enumeration of application configuration parameters.
	 */
	@SuppressWarnings("FS_BAD_FILE_SEPARATOR")
	public enum Parameter {

		/**
		 * The URL prefix of the DOORS database server to redirect to.
		 */
		DOORS_URL_PREFIX("doors.url.prefix", "doors://MY_DOORS_DATABASE_HOSTNAME:36677/"), 

		/**
		 * Determines if the DOORS option is enabled. The valid values are true (by default) and false.
		 */
		DOORS_ENABLE("doors.enable", "true"), 

		/**
		 * The URL prefix of the DWA server to redirect to.
		 */
		DWA_URL_PREFIX("dwa.url.prefix", "http://MY_DWA_HOSTNAME:8080/dwa/"),

		/**
		 * Determines if the DWA option is enabled. The valid values are true (by default) and false.
		 */
		DWA_ENABLE("dwa.enable", "true");

		/**
		 * The key used in the properties file. Renaming it makes existing files miss the entry,
		 * and the default is then added again on the next start.
		 */
		private final String keyName;
		private final String defaultValue;

		Parameter(String keyName, String defaultValue) {
			this.keyName = keyName;
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * The singleton instance of this class.
	 */
	private static Configuration instance = null;

	/**
	 * The application properties.
	 */
	private Properties properties;

	/**
	 * The name of the environment variable used to specify the Festival home directory.
	 */
	private static final String FESTIVAL_HOME_ENV_NAME = "FESTIVAL_HOME";
    
	/**
	 * The system property to use for home directory.
	 */
	private static final String FESTIVAL_HOME_SYSTEM_PROPERTY_NAME = "festival.home";
	
	/**
	 * The file separator to use within a uri.
	 */
	private static final String URI_FILE_SEPERATOR = "/";
	
	/**
	 * The path to the configuration file within the Festival home directory.
	 */
	private static final String CONFIG_FILE_NAME = "config" + URI_FILE_SEPERATOR + "doorsRedirector.properties";

	/**
	 * The name of the sub-directory that contains external language resources files.
	 */
	private static final String EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY_NAME = "languages" + URI_FILE_SEPERATOR; 
	
	/**
	 * The initial value for the commentString.
	 */
	private static final String COMMENT_BASE = "Configuration written: ";

	/**
	 * The name of the configuration file to load as properties.
	 */
	private String fullConfigFileName;
	
	/*
	 * The path name of the directory for Festival home.
	 */
	private final String festivalHomeDirName;
	
	/**
	 * Returns the static <tt>Configuration</tt> instance.
	 * 
	 * @return The singleton instance of the <tt>Configuration</tt>.
	 * @throws ConfigurationException if the configuration cannot be obtained.
	 */
	@SuppressWarnings("FS_BAD_FILE_SEPARATOR")
	public static synchronized Configuration getInstance() throws ConfigurationException {
		// Creation happens under the class lock, so concurrent first calls build only one
		// instance. If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new Configuration(); 
		}
		return instance;
	}

	/**
	 * Constructs a <tt>Configuration</tt> object, reading the content of configuration file provided.
	 * 
	 * @throws ConfigurationException if the configuration cannot be obtained.
	 */
	@SuppressWarnings("FS_BAD_FILE_SEPARATOR")
	private Configuration() throws ConfigurationException {
		try {

			// Find the value of the environment variable FESTIVAL_HOME if it is set
			String festivalHomeEnvValue = System.getenv(FESTIVAL_HOME_ENV_NAME);
	        // The system property will overrule the enviroment variable for home.
	        // If the system property is not set, use the environment variable.
	        if (null == System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME) && festivalHomeEnvValue != null){
	            // The environment value is copied into the system property, so later reads of the
	            // system property see it. A system property that is already set is never replaced.
	            System.setProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME, festivalHomeEnvValue);
	        }
	        // Read the system property for Festival home
	        String tempFestivalHomeDirName = System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME);
	        // If the last character in the home path is not a file separator, add it.
	        // Since that is later used to create the full config file path, that will be the file separator '/' 
	        if (tempFestivalHomeDirName.length() >= 1 && tempFestivalHomeDirName.charAt(tempFestivalHomeDirName.length() - 1) == File.separatorChar){
	            // A path that already ends in the platform separator is kept as it is. Any other
	            // path, including an empty one, gets '/' appended. For example, "/opt/fest"
	            // becomes "/opt/fest/" and the file is
	            // "/opt/fest/config/doorsRedirector.properties". If neither the property nor the
	            // variable is set, the length call throws a NullPointerException, which is not
	            // converted to a ConfigurationException.
	            festivalHomeDirName = tempFestivalHomeDirName;
	        } else {
	            festivalHomeDirName = tempFestivalHomeDirName + URI_FILE_SEPERATOR; 
	        }
	        
	        // This must be set before createDefaultConfigFile runs, because setProperty writes to
	        // this path.
	        fullConfigFileName = festivalHomeDirName + CONFIG_FILE_NAME;
	        
	        // The name of the configuration file to load as properties.
	        File configFile = new File(fullConfigFileName);
	        
	        // Write a default configuration file if none exists yet
	        boolean configFileExists = configFile.exists();
	        if (!configFileExists) {
	            // Writes every default through setProperty, so the file is rewritten once per
	            // parameter. The config directory is not created here, so if it is missing the
	            // write fails as "Cannot find configuration file".
	            createDefaultConfigFile();
	        }
	        
	        // This stream is never closed on any path.
	        InputStream inStream = new FileInputStream(configFile);
	        
	        // Create a new property list from the config file.
	        // Keep the application invariant - a Configuartion is always a list of properties, even if empty 
	        properties = new Properties();
	        
	        // Replaces the properties built by createDefaultConfigFile with the file's content.
	        // Those are the same values, because the file was just written from them.
	        properties.loadFromXML(inStream);
	        
	        if (configFileExists) {
                // Only a file that existed before can lack keys, since a freshly written default
                // file already holds every parameter. Each key that gets added is written to disk
                // at once.
                addMissingConfigurationEntries();
            }

		} catch (FileNotFoundException fnfe) {
			throw new ConfigurationException(
					"Cannot find configuration file: " + fullConfigFileName,
					fnfe);
		} catch (InvalidPropertiesFormatException ipfe) {
			throw new ConfigurationException(
					"Invalid configuration file content: " + fullConfigFileName,
					ipfe);
		} catch (IOException ioe) {
			throw new ConfigurationException(
					"Cannot load configuration file: " + fullConfigFileName,
					ioe);
		}
	}

	private void createDefaultConfigFile() throws ConfigurationException {
       
        // A fresh list is needed here because the constructor has not created one yet, and
        // setProperty would otherwise fail on a null field.
        properties = new Properties();

        for(Parameter param: Parameter.values()) {
            setProperty(param, param.defaultValue);
        }
        
    }

    private void addMissingConfigurationEntries() throws ConfigurationException {
        
        for(Parameter param: Parameter.values()) {
            // Only absent keys are filled. A key that is present with an empty value is kept, and
            // the URL builders then reject it.
            if (null == properties.getProperty(param.keyName)) {
                setProperty(param, param.defaultValue);
            }
        }
    }

	public synchronized String getProperty(Parameter key) {
	    // Returns null if the key is absent, but construction fills every Parameter key, so only a
	    // later change to the Properties could cause that.
	    return properties.getProperty(key.keyName);
	}
	
	public boolean getBooleanProperty(Parameter key) {
	    String property = getProperty(key);
	    // Any value other than a case-insensitive "true", including null, reads as false. So a
	    // typo such as "yes" disables the option.
	    return Boolean.valueOf(property);
	}
	
	/**
	 * Sets a property and writes all properties into the standard configuration file.
	 * 
	 * @param key
	 * @param value
	 * @throws ConfigurationException
	 */
	public synchronized void setProperty(Parameter key, String value) throws ConfigurationException {
		// The in-memory value changes before the write. If the write fails, memory and file
		// disagree, and the exception reports only the file.
		properties.setProperty(key.keyName, value);
		try {
			// The configuration file to write the properties to.
			File configFile = new File(fullConfigFileName);
		
			// Open a stream to the configuration file
			OutputStream outStream = new FileOutputStream(configFile);
			try {
				// The comment carries the write time, so every save changes the file even when no
				// value changed.
				String comment = COMMENT_BASE + new Date();
				
				// Write the property list to the config file.
				properties.storeToXML(outStream, comment); 
			} finally {
				// Closing in finally releases the file handle even if storeToXML throws.
				outStream.close();
			}
	
	    } catch (FileNotFoundException fnfe) {
			throw new ConfigurationException(
					"Cannot find configuration file: " + fullConfigFileName,
					fnfe);
		} catch (IOException ioe) {
			
				throw new ConfigurationException(
						"Cannot write configuration file: " + fullConfigFileName,
						ioe);
			}
	}
	
    /**
     * Get the path name of the directory containing the external language resources files, including the trailing path separator
     */
    public String getExternalLanguagesResourcesDirectory() {
        // festivalHomeDirName always ends in a separator, so the result has the form
        // "<home>/languages/".
        return festivalHomeDirName + EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY_NAME;
    }	

}
