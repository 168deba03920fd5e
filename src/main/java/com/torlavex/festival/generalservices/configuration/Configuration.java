package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.List;
import java.util.Map;

/**
 * \addtogroup GeneralServices
 *
 * <h1>Configuration</h1>
 * Read access to the platform's settings: the properties of ConfigurationDefinition and the repositories the
 * users can reach.
 */
public interface Configuration {

    /**
     * The kinds of repository server, each reached through its own adapter.
     */
    enum RepositoryType {
        DOORS_ERS, XT
    }

    /** Keys of the map getRepositoryUrnDetails returns. */
    String REPOSITORY_NAME = "name";
    String REPOSITORY_URL = "url";
    String REPOSITORY_TYPE = "type";
    String REPOSITORY_DATABASE_ID = "databaseId";

    boolean getBooleanProperty(ConfigurationDefinition.BooleanProperty property);

    int getIntegerProperty(ConfigurationDefinition.IntegerProperty property);

    String getStringProperty(ConfigurationDefinition.StringProperty property);

    /**
     * @return the URNs of the repositories users can reach, the primary repository first
     */
    List<Urn> visibleRepositoryUrns();

    /**
     * @return the repository's name, URL, type and database id, keyed as the constants above; empty if it is not
     *         configured
     */
    Map<String, String> getRepositoryUrnDetails(Urn repositoryUrn);

    /**
     * @return the type of the repository, or null if it is not configured
     */
    RepositoryType getRepositoryType(String repositoryId);

    InstanceIdentifier getInstanceIdentifier();
}
