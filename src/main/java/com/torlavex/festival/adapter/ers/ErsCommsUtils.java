package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;

/**
 * Writes into a request the security information the ER Server checks: the current user session's credentials for
 * the repository, as an AuthenticationInformation child of the request's root. Without credentials nothing is
 * written.
 */
final class ErsCommsUtils implements ErsConstants {

    private ErsCommsUtils() {
    }

    static void addSecurityInformation(ErsStream writer, String repositoryId) {
        // Trimming lets an id with surrounding whitespace name the same repository. A null id
        // fails here with a NullPointerException.
        Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId.trim());
        String user = UserSession.getUserNameForUrn(repositoryUrn);
        // Without a user for this repository, the request goes out with no
        // AuthenticationInformation and no password.
        if (user == null) {
            return;
        }
        writer.openElement(Element.AUTHENTICATION_INFORMATION);
        writer.writeAttribute(Attribute.USER, user);
        writer.writeAttribute(Attribute.PASSWORD, UserSession.getPasswordForUrn(repositoryUrn));
        writer.closeElement();
    }
}
