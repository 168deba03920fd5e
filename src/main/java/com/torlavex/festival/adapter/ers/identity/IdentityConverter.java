package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Converts between ERS guids and URNs. The URN of an item is urn:torlavex:&lt;repository id&gt;:&lt;item&gt;, where
 * item is the guid less its "AB&lt;database id&gt;-" prefix (e.g. urn:torlavex:ers-sample:M4-12); the database id
 * comes back from the repository's databaseId setting.
 */
@ThreadSafe
@Immutable
public final class IdentityConverter {

    private static final IdentityConverter INSTANCE = new IdentityConverter();

    private IdentityConverter() {
    }

    public static IdentityConverter getInstance() {
        return INSTANCE;
    }

    /**
     * @return the guid of the module holding the item (for a kind, attribute definition or attribute type, the
     *         module whose data carries it)
     */
    public Guid toModuleGuid(Guid guid) {
        // For a link this is the link module, not the source's document.
        return ErsGuidHelper.ers(guid).getModuleGuid();
    }

    public Guid toGuid(Urn urn) {
        String urnString = urn.toUrnString();
        String repositoryPrefix = TorlavexUrn.PREFIX + urn.getRepositoryId() + ":";
        String databaseId = ConfigurationImpl.getInstance().getRepositoryUrnDetails(urn)
                .get(Configuration.REPOSITORY_DATABASE_ID);
        // Rejects a URN of another repository, one with nothing after the repository id, and a
        // repository without a databaseId setting.
        if (databaseId == null || !urnString.startsWith(repositoryPrefix)
                || urnString.length() == repositoryPrefix.length()) {
            throw new InternalException(InternalException.Reason.INVALID_URN, urnString);
        }
        // E.g. "urn:torlavex:ers-sample:M4-12" with database id "7" gives "AB7-M4-12"; a
        // ":<version>" tail passes through unchanged.
        return new ErsGuid(ErsGuid.TYPE_PREFIX + databaseId + "-" + urnString.substring(repositoryPrefix.length()));
    }

    public Urn toUrn(Guid guid, String repositoryId) {
        ErsGuid g = ErsGuidHelper.ers(guid);
        // Drops "AB", the database id and the '-': "AB7-M4-12:2" gives "M4-12:2", so the version
        // survives the round trip.
        String item = g.toString().substring(ErsGuid.TYPE_PREFIX.length() + g.getDatabaseId().length() + 1);
        return new TorlavexUrn(TorlavexUrn.PREFIX + repositoryId + ":" + item);
    }
}
