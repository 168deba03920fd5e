package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Addresses in an ER Server repository. An item's URL is the repository's URL with the query
 * "?objectGuid=&lt;guid&gt;"; the repository's URL scheme is the one scheme supported. The database root, folders
 * and projects are containers, a document (live or baselined) is a module, and an object of a document is an object
 * in it; link modules and the other items of a document have no address. A baseline's item is the live item's guid
 * with the baseline's version; items outside the baseline's document (the database's types) have no baseline, and
 * stand for themselves in it.
 */
@ThreadSafe
@Immutable
class ErsAddressing implements ServerAddressing {

	private final Urn repositoryUrn;

	ErsAddressing(Urn repositoryUrn) {
		this.repositoryUrn = repositoryUrn;
	}

	public boolean supportsScheme(String scheme) {
		// The repository URL is parsed on every call. The match is case-sensitive, so "HTTP" does
		// not match "http", and a null scheme never matches.
		return URI.create(UrnUtils.getUrlFromUrn(repositoryUrn)).getScheme().equals(scheme);
	}

	public Address getAddress(Guid objectOrProjectGuid, String serverScheme) {
		assertScheme(serverScheme);
		// Reparsing the string form lets any Guid implementation be passed in.
		return address(new ErsGuid(objectOrProjectGuid.toString()));
	}

	/**
	 * @throws AddressingException URL_SCHEMA_VERSION_NOT_RECOGNISED for a URL that names no item
	 */
	public Address getAddress(URI artifactUri) {
		assertScheme(artifactUri.getScheme());
		// A URL without a query is treated as an empty query, which finds no parameter and throws.
		String query = artifactUri.getQuery() == null ? "" : artifactUri.getQuery();
		for (String parameter : query.split("&")) {
			// The first matching parameter wins, and its value is used without URL decoding. For
			// "a=1&<field>=G&<field>=H" the guid is "G".
			if (parameter.startsWith(Guid.GUID_QUERY_PARAMETER_FIELD_NAME + "=")) {
				return address(new ErsGuid(parameter.substring(Guid.GUID_QUERY_PARAMETER_FIELD_NAME.length() + 1)));
			}
		}
		throw new AddressingException(AddressingException.Reason.URL_SCHEMA_VERSION_NOT_RECOGNISED, artifactUri, query);
	}

	public Address getAddress(TorlavexUrn urn, String serverScheme) {
		assertScheme(serverScheme);
		return address(new ErsGuid(IdentityConverter.getInstance().toGuid(urn).toString()));
	}

	public List<Guid> getLiveFromBaseline(List<Guid> baselineGuids) {
		// The output keeps the input order, with one live guid per entry.
		List<Guid> live = new ArrayList<Guid>(baselineGuids.size());
		for (Guid guid : baselineGuids) {
			live.add(getLiveFromBaseline(guid));
		}
		return live;
	}

	public Guid getBaselineEquivalentFromLive(Guid liveGuid, Guid equivalentBaselineParent) {
		ErsGuid live = getLiveFromBaseline(liveGuid);
		ErsGuid parent = getLiveFromBaseline(equivalentBaselineParent);
		// The versioned test is made on the parent as passed, while modules are compared in their
		// live forms. A parent in another document leaves the live guid unchanged.
		if (!equivalentBaselineParent.isVersioned() || !live.getModuleGuid().equals(parent.getModuleGuid())) {
			return live;
		}
		// The version is appended in hex after a colon, so version 26 gives "<live>:1a".
		return new ErsGuid(live + ":" + Long.toHexString(equivalentBaselineParent.getVersion()));
	}

	public ErsGuid getLiveFromBaseline(Guid baselineObjectGuid) {
		return new ErsGuid(baselineObjectGuid.toString()).getLiveGuid();
	}

	public String makeUriQueryString(Guid objectOrProjectGuid) {
		return "?" + Guid.GUID_QUERY_PARAMETER_FIELD_NAME + "=" + objectOrProjectGuid;
	}

	public String makeUriQueryString(Guid objectOrProjectGuid, Guid baselineToAddressInto) {
		return makeUriQueryString(getBaselineEquivalentFromLive(objectOrProjectGuid, baselineToAddressInto));
	}

	private void assertScheme(String scheme) {
		if (!supportsScheme(scheme)) {
			throw new AddressingException(AddressingException.Reason.SCHEME_NOT_SUPPORTED, scheme);
		}
	}

	/**
	 * @throws AddressingException DATABASE_ID_NOT_RECOGNISED for an item of another repository
	 */
	private Address address(ErsGuid guid) {
		// The database check runs before any type check, so a guid of another repository throws
		// DATABASE_ID_NOT_RECOGNISED whatever it names.
		if (!guid.getDatabaseId().equals(ConfigurationImpl.getInstance().getRepositoryUrnDetails(repositoryUrn)
				.get(Configuration.REPOSITORY_DATABASE_ID))) {
			throw new AddressingException(AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED, guid.getDatabaseId());
		}
		// Containers have no item. A document with no item is a module whose document and object
		// are both the document guid, and a document item made only of digits is an object. Every
		// other combination, including an unknown module type, ends in CONTAINER_ID_NOT_FOUND.
		switch (guid.getModuleType()) {
		case ErsGuid.DATABASE:
		case ErsGuid.FOLDER:
		case ErsGuid.PROJECT:
			if (guid.getItem() == null) {
				return new ErsAddress(Address.DestinationType.CONTAINER, guid, null, null);
			}
			break;
		case ErsGuid.DOCUMENT:
			if (guid.getItem() == null) {
				return new ErsAddress(Address.DestinationType.MODULE, null, guid, guid);
			}
			// The pattern must match the whole item and needs at least one digit, so an empty item
			// is not an object.
			if (guid.getItem().matches("[0-9]+")) {
				return new ErsAddress(Address.DestinationType.OBJECT, null, guid.getModuleGuid(), guid);
			}
			break;
		case ErsGuid.LINK_MODULE:
			throw new AddressingException(AddressingException.Reason.LINKMODULE_URL_NOT_SUPPORTED);
		}
		throw new AddressingException(AddressingException.Reason.CONTAINER_ID_NOT_FOUND, guid);
	}

	/**
	 * A container's, a document's or an object's address; a document's is an ObjectAddress too, whose object is the
	 * document itself.
	 */
	@Immutable
	private static final class ErsAddress implements ContainerAddress, ObjectAddress {

		private final DestinationType destinationType;
		private final Guid container;
		private final Guid document;
		private final Guid object;

		ErsAddress(DestinationType destinationType, Guid container, Guid document, Guid object) {
			this.destinationType = destinationType;
			this.container = container;
			this.document = document;
			this.object = object;
		}

		public DestinationType getDestinationType() {
			return destinationType;
		}

		public Guid getContainerGuid() {
			return container;
		}

		public Guid getDocumentGuid() {
			return document;
		}

		/**
		 * An address in a repository names no view.
		 */
		public Guid getViewGuid() {
			return null;
		}

		public Guid getObjectGuid() {
			return object;
		}
	}
}
