/*
 * Supports the welcome page: it finds the default repository's name and URN and streams an
 * optional custom HTML fragment from the welcome folder under FESTIVAL_HOME. The constructor sets
 * a fixed log context and works out the repository details once; if that lookup fails, the
 * repository counts as not configured and both strings are empty. The customisation file name must
 * be set before isCustomisedContentAvailable or writeCustomisedContent is called, because both
 * build the file path from it.
 */
package com.torlavex.festival.customisation;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.session.DWAAuthenticationUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class WelcomeResources {
    
    private static final String CUSTOM_PAGES_PATH="/custom/welcome/";
    
    /**
     * One shared context for all welcome page logging, so these entries are not tied to any client
     * or session id.
     */
    private static final LogContext WELCOME_JSP_LOG_CONTEXT = new LogContext("WELCOME_JSP_LOG_CONTEXT", "WELCOME_JSP_LOG_CONTEXT");

    private final String customPagesDirectory;
    private String customisationFileName;
    private String repositoryUrn;
    private String repositoryName;
    private boolean repositoryConfigured;
    
    public WelcomeResources() {
        PublicContextHolder.setLogContext(WELCOME_JSP_LOG_CONTEXT);
        this.customPagesDirectory = ConfigurationDefinition.FESTIVAL_HOME + CUSTOM_PAGES_PATH;
        // Any exception from the default repository lookup sends control to the fallback below, so
        // the page can still render.
        try {
            this.repositoryName = DWAAuthenticationUtils.getDefaultRepositoryName();
            this.repositoryUrn = DWAAuthenticationUtils.getDefaultRepositoryUrn().toUrnString();
            this.repositoryConfigured = true;
        } catch (Exception e) {
            // the primary repository is treated as not configured
            this.repositoryConfigured = false;
            this.repositoryName= "";
            this.repositoryUrn = "";
        }
    }

    /**
     * @return the customisationFileName
     */
    public String getCustomisationFileName() {
        return customisationFileName;
    }

    
    /**
     * @param customisationFileName the customisationFileName to set
     */
    public void setCustomisationFileName(String customisationFileName) {
        this.customisationFileName = customisationFileName;
    }
    
    
    /**
     * True only when the file exists and the process can read it; callers check this before
     * calling writeCustomisedContent.
     */
    public boolean isCustomisedContentAvailable() {
        File customFile = new File(customPagesDirectory, customisationFileName);
        return (customFile.exists() && customFile.canRead());
    }
    
    /**
     * Copies the file to the writer in blocks of 8192 chars, using FileReader's platform default
     * charset. Read errors are logged but not thrown, so the writer may hold only part of the
     * content. The reader is closed here, but the writer belongs to the caller.
     */
    public void writeCustomisedContent(Writer writer) {
        File customFile = new File(customPagesDirectory, customisationFileName);
        Reader reader = null;
        try {
            reader = new FileReader(customFile);
            char [] buffer = new char[8192];
            int charsRead;
            while ((charsRead = reader.read(buffer)) > -1) {
                writer.write(buffer, 0, charsRead);
            }
        } catch (IOException ioe) {
            LogSystem.error(getClass(),"IOException while reading customised page content {0} : {1}",new Object[]{customisationFileName, ioe.getMessage()});
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    LogSystem.warn(getClass(),"IOException while closing customised page content {0} : {1}",new Object[]{customisationFileName, ioe.getMessage()});
                }
            }
        }
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getRepositoryUrn() {
        return repositoryUrn;
    }

    public boolean isRepositoryConfigured() {
        return repositoryConfigured;
    }

    
}
