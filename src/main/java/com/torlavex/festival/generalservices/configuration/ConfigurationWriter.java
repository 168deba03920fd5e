package com.torlavex.festival.generalservices.configuration;

/**
 *  Designated means of updating configuration information held within a    
 *  particular repository.                                                  
 */
public interface ConfigurationWriter{

    /**
     *  Update the repository name being configured                            
     *  @param repositoryName the name of the repository whose content is to be               
     *                        added to and replaced in the targeted config.    
     */
    void setSelectedRepository(String repositoryName);

}
