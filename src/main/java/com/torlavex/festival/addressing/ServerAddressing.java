package com.torlavex.festival.addressing;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;

import java.net.URI;
import java.util.List;

/**
 * Responsible for producing addresses that point to web-based
 * items on various servers.  Some non-web-based content can also
 * be addressed, such as representations of discussions.
 */
public interface ServerAddressing 
{
	/**
	 * Reports whether this addressing can build addresses for the given scheme; callers should
	 * test this before passing the scheme to the getAddress overloads.
	 */
	public boolean supportsScheme(String scheme);
	public Address getAddress(Guid objectOrProjectGuid, String serverScheme);
	public Address getAddress(URI artifactUri);

	public Address getAddress(TorlavexUrn urn, String serverScheme);

	
	//====================
	
	public List<Guid> getLiveFromBaseline(List<Guid> baselineGuids);
	/**
	 * Maps a live object onto its counterpart under the given baseline parent; the
	 * live-from-baseline methods go the other way.
	 */
	public Guid getBaselineEquivalentFromLive(Guid liveGuid,
			Guid equivalentBaselineParent);
	public Guid getLiveFromBaseline(Guid baselineObjectGuid);

	//====================
	
	/**
	 * This method is to return the query portion of a URI, formatted as such:
	 * 
	 *     ?objectGuid=3b0a1f108fd6798c00000000406a0b5f 
	 *     
	 *         "?" + Guid.GUID_QUERY_PARAMETER_FIELD_NAME + "=" + guid
	 *     
	 * for the URL whose constructed URI is in the following form:
	 * 
	 *     https://localhost/project/c61c98c0d4918c00000000406a0b5f/main
	 */
	public String makeUriQueryString(Guid objectOrProjectGuid);
	
	/**
	 * Same query string as the single-argument form, but also names the baseline to address into,
	 * so the resulting URI resolves within that baseline.
	 */
	public String makeUriQueryString(Guid objectOrProjectGuid, Guid baselineToAddressInto);
}
