package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * \addtogroup GeneralServices
 *
 * <h1>UrnUtils</h1>
 * Maps between repository ids, repository URNs, the URLs of the repository servers and the guids of their items,
 * using the repositories the configuration lists.
 */
public final class UrnUtils {

    private UrnUtils() {
    }

    public static Urn getUrnFromRepository(String repositoryId) {
        // The id is appended to the prefix as given, with nothing escaped or checked.
        return new TorlavexUrn(TorlavexUrn.PREFIX + repositoryId);
    }

    public static String getUrlFromRepository(String repositoryId) {
        return getUrlFromUrn(getUrnFromRepository(repositoryId));
    }

    public static String getUrlFromUrn(Urn urn) {
        // A configured repository with no URL entry is a configuration error, not a null result.
        String url = ConfigurationImpl.getInstance().getRepositoryUrnDetails(urn).get(Configuration.REPOSITORY_URL);
        if (url == null) {
            throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "no URL for " + urn.toUrnString());
        }
        return url;
    }

    /**
     * @return the id of the repository configured with this URL
     */
    public static String getRepositoryFromUrl(String url) {
        return findRepository(Configuration.REPOSITORY_URL, url);
    }

    /**
     * @return the id of the repository whose database the guid's item lives in
     */
    public static String getRepositoryIdFromGuid(Guid guid) {
        String databaseId = GuidFactory.getGuidTypeHelper(guid).getDatabaseId(guid);
        // The guid's type decides how its database id is read, and that id is then matched against
        // each repository's configured database id.
        return findRepository(Configuration.REPOSITORY_DATABASE_ID, databaseId);
    }

    public static Urn getRepositoryUrnFromGuid(Guid guid) {
        return getUrnFromRepository(getRepositoryIdFromGuid(guid));
    }

    /**
     * Only visible repositories are searched and the first match wins. A null value never matches,
     * so it always ends in the configuration error below.
     */
    private static String findRepository(String detail, String value) {
        Configuration configuration = ConfigurationImpl.getInstance();
        for (Urn urn : configuration.visibleRepositoryUrns()) {
            if (value != null && value.equals(configuration.getRepositoryUrnDetails(urn).get(detail))) {
                return urn.getRepositoryId();
            }
        }
        throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR, "no repository with " + detail + " " + value);
    }
}
