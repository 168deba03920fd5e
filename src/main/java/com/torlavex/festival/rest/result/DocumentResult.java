package com.torlavex.festival.rest.result;

import com.torlavex.festival.generalservices.identity.Urn;

/**
 * The document an import wrote: its urn, its URL in the repository and its title.
 */
public class DocumentResult {

	private final Urn docUrn;
	private final String docUrl;
	private final String title;

	/**
	 * Nothing is checked, so any of the three values may be null. The URL is kept as a string and
	 * not parsed.
	 */
	public DocumentResult(Urn docUrn, String docUrl, String title) {
		this.docUrn = docUrn;
		this.docUrl = docUrl;
		this.title = title;
	}

	public Urn getDocUrn() {
		return docUrn;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public String getTitle() {
		return title;
	}
}
