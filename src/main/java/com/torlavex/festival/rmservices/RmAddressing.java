package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;

import java.net.URI;
import java.util.List;

/**
 * Resolves URLs, URNs and absolute numbers to addresses, makes the URLs of objects, and maps baseline objects to
 * their live equivalents and back.
 */
public interface RmAddressing {

    Address getAddress(URI uri);

    Address getAddress(TorlavexUrn urn);

    /**
     * @param view the name of the view to open a document in, or null
     */
    Address getAddress(TorlavexUrn urn, String view);

    /**
     * The object with the given absolute number (without the document's prefix) in a document.
     */
    Address getAddress(Guid document, String absoluteNumber);

    URI makeUri(Guid object);

    /**
     * The view, when given, is added to the object's URL so the object opens in it.
     */
    URI makeUri(Guid object, Guid view);

    Guid getLiveFromBaseline(Guid baselineObject);

    /**
     * All objects are resolved through one repository's adapter, so they must share a repository.
     */
    List<Guid> getLiveFromBaseline(List<Guid> baselineObjects);

    Guid getBaselineEquivalentFromLive(Guid liveGuid, Guid baselineModule);
}
