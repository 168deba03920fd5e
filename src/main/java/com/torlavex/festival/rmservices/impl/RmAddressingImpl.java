package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAddressing;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Addressing through each repository's adapter. An object's URL is its repository's configured URL with the query
 * the adapter makes, and the view to open it in as the "view" parameter; a URL is resolved by the adapter of the
 * repository configured with its scheme, host and path. URNs are resolved for the scheme of the repository's URL.
 */
@ThreadSafe
public class RmAddressingImpl implements RmAddressing {

    /**
     * The query parameter of an object's URL that names the view to open it in.
     */
    public static final String VIEW_QUERY_PARAMETER = "view";

    private final DataModelFinder dataModelFinder;
    private final ConcurrentHashMap<String, ServerAddressing> addressings = new ConcurrentHashMap<String, ServerAddressing>();

    public RmAddressingImpl(DataModelFinder dataModelFinder) {
        this.dataModelFinder = dataModelFinder;
    }

    public Address getAddress(URI uri) {
        String repositoryId = UrnUtils.getRepositoryFromUrl(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
        Guid view = null;
        if (uri.getQuery() != null) {
            // Parameters are split on "&". If "view" appears twice, the last one wins. Its value
            // is used raw, not URL-decoded.
            for (String parameter : uri.getQuery().split("&")) {
                if (parameter.startsWith(VIEW_QUERY_PARAMETER + "=")) {
                    // Skips "view=" (5 characters), so "view=abc" gives "abc".
                    view = GuidFactory.makeGuid(parameter.substring(VIEW_QUERY_PARAMETER.length() + 1));
                }
            }
        }
        // Without a view parameter, or for an address that is not a document's, the adapter's
        // address comes back unchanged.
        return inView(getAddressing(repositoryId).getAddress(uri), view);
    }

    public Address getAddress(TorlavexUrn urn) {
        return getAddress(urn, null);
    }

    /**
     * @param view the name of one of the document's views
     */
    public Address getAddress(TorlavexUrn urn, String view) {
        Address address = getAddressing(urn.getRepositoryId()).getAddress(urn, getScheme(urn));
        // Only a document address can carry a view, so a view name on any other address is
        // ignored.
        if (view == null || !(address instanceof DocumentAddress)) {
            return address;
        }
        Document document = (Document) dataModelFinder.findHierarchyObject(((DocumentAddress) address).getDocumentGuid());
        // The first view whose name matches exactly, case included, is used. An unknown name
        // throws INVALID_PARAMETER naming it.
        for (ViewDefinition viewDefinition : document.getViewGuids()) {
            if (view.equals(viewDefinition.getViewName())) {
                return inView(address, viewDefinition.getGuid());
            }
        }
        throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, view);
    }

    /**
     * @param absoluteNumber a number, the absolute number of an object of the document
     */
    public Address getAddress(Guid document, String absoluteNumber) {
        // Checked before the number is parsed, so a guid that is not a document's fails with
        // DOCUMENT_GUID_EXPECTED whatever the number is.
        if (!GuidFactory.getGuidTypeHelper(document).isGuidAModule(document)) {
            throw new AddressingException(AddressingException.Reason.DOCUMENT_GUID_EXPECTED);
        }
        Guid object;
        try {
            // trim allows surrounding spaces, so " 12 " gives 12. A non-number, or one outside int
            // range, gives INVALID_ABSOLUTE_NO.
            object = GuidFactory.makeObjectGuid(document, Integer.valueOf(absoluteNumber.trim()));
        } catch (NumberFormatException e) {
            throw new AddressingException(AddressingException.Reason.INVALID_ABSOLUTE_NO, e);
        }
        HierarchyObject hierarchyObject;
        try {
            hierarchyObject = dataModelFinder.findHierarchyObject(object);
        } catch (UncheckedException e) {
            // the data model or the server finds no such object
            throw new AddressingException(AddressingException.Reason.INVALID_ABSOLUTE_NO, e);
        }
        // A failed lookup and a null result give the same INVALID_ABSOLUTE_NO, so callers cannot
        // tell them apart.
        if (hierarchyObject == null) {
            throw new AddressingException(AddressingException.Reason.INVALID_ABSOLUTE_NO);
        }
        // The repository is taken from the object's guid, not from the document argument.
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object);
        return getAddressing(repositoryUrn.getRepositoryId()).getAddress(object, getScheme(repositoryUrn));
    }

    public URI makeUri(Guid object) {
        return makeUri(object, null);
    }

    public URI makeUri(Guid object, Guid view) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object);
        // The adapter's query string is appended directly to the repository's configured URL.
        String uri = UrnUtils.getUrlFromUrn(repositoryUrn)
                + getAddressing(repositoryUrn.getRepositoryId()).makeUriQueryString(object);
        // The view joins the adapter's query with "&", written with the guid's string form.
        if (view != null) {
            uri += "&" + VIEW_QUERY_PARAMETER + "=" + view;
        }
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            // The string that failed to parse is kept in the exception.
            throw new AddressingException(AddressingException.Reason.COULD_NOT_MAKE_URI, e, uri);
        }
    }

    public Guid getLiveFromBaseline(Guid baselineObject) {
        return getAddressing(baselineObject).getLiveFromBaseline(baselineObject);
    }

    public List<Guid> getLiveFromBaseline(List<Guid> baselineObjects) {
        // An empty list returns without looking up any adapter. Otherwise the first element's
        // repository serves the whole list.
        if (baselineObjects.isEmpty()) {
            return Collections.emptyList();
        }
        return getAddressing(baselineObjects.get(0)).getLiveFromBaseline(baselineObjects);
    }

    public Guid getBaselineEquivalentFromLive(Guid liveGuid, Guid baselineModule) {
        return getAddressing(baselineModule).getBaselineEquivalentFromLive(liveGuid, baselineModule);
    }

    private ServerAddressing getAddressing(Guid guid) {
        return getAddressing(UrnUtils.getRepositoryIdFromGuid(guid));
    }

    /**
     * The adapter's addressing of a repository, made once.
     */
    private ServerAddressing getAddressing(String repositoryId) {
        ServerAddressing addressing = addressings.get(repositoryId);
        if (addressing == null) {
            // Two threads can both miss and each build an adapter. putIfAbsent keeps the first,
            // and the re-read returns the stored one, so every caller for a repository shares it.
            addressings.putIfAbsent(repositoryId, ServerInterfaceFactory.getFactory(repositoryId)
                    .makeAddressingInterface(UrnUtils.getUrnFromRepository(repositoryId)));
            addressing = addressings.get(repositoryId);
        }
        return addressing;
    }

    /**
     * The scheme of the repository's URL, which its adapter must support.
     */
    private String getScheme(Urn repositoryUrn) {
        // The scheme comes from the repository's configured URL, not from the urn, and is checked
        // against the adapter on every call.
        String scheme = URI.create(UrnUtils.getUrlFromUrn(repositoryUrn)).getScheme();
        if (!getAddressing(repositoryUrn.getRepositoryId()).supportsScheme(scheme)) {
            throw new AddressingException(AddressingException.Reason.SCHEME_NOT_SUPPORTED, scheme);
        }
        return scheme;
    }

    /**
     * The address of a document or of an object in it, to be opened in the given view (null: as it is).
     */
    private static Address inView(Address address, Guid view) {
        if (view == null || !(address instanceof DocumentAddress)) {
            return address;
        }
        DocumentAddress documentAddress = (DocumentAddress) address;
        // For a plain document address the object is the document itself, so getObjectGuid on the
        // result is never left empty.
        Guid object = address instanceof ObjectAddress ? ((ObjectAddress) address).getObjectGuid()
                : documentAddress.getDocumentGuid();
        // The destination type is kept from the original address; only the view is added.
        return new ViewAddress(address.getDestinationType(), object, documentAddress.getDocumentGuid(), view);
    }

    /**
     * The address of a document, or of an object in it, with the view to open it in. A document's address is an
     * ObjectAddress too, whose object is the document, as the callers read it.
     */
    private static final class ViewAddress implements ObjectAddress {

        private final DestinationType destinationType;
        private final Guid object;
        private final Guid document;
        private final Guid view;

        ViewAddress(DestinationType destinationType, Guid object, Guid document, Guid view) {
            this.destinationType = destinationType;
            this.object = object;
            this.document = document;
            this.view = view;
        }

        public DestinationType getDestinationType() {
            return destinationType;
        }

        public Guid getObjectGuid() {
            return object;
        }

        public Guid getDocumentGuid() {
            return document;
        }

        public Guid getViewGuid() {
            return view;
        }
    }
}
