/*
 * A serializable snapshot of a suspended connection's URI and credentials. Its package-private
 * getters serve the adapter, while getUrl gives the URI as a string.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * What a suspended ER Server connection keeps to be resumed: the server's URI and the user's credentials.
 */
public class ErsServerContext implements ServerContext {

	private static final long serialVersionUID = 1L;

	private URI uri;
	private String user;
	private String password;

	ErsServerContext(URI uri, String user, String password) {
		this.uri = uri;
		this.user = user;
		this.password = password;
	}

	URI getUri() {
		return uri;
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}

	public String getUrl() {
		try {
			// getURI can throw URIException for a malformed URI, which is rethrown unchecked as
			// INVALID_URL.
			return uri.getURI();
		} catch (URIException urie) {
			throw new AdapterException(AdapterException.Reason.INVALID_URL, urie);
		}
	}
}
