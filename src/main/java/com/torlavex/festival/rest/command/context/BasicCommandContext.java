package com.torlavex.festival.rest.command.context;

import com.torlavex.festival.generalservices.identity.Urn;

/**
 * The document an import writes: its urn (null until the import creates it), its URL where it was written, its
 * title, the id of the import and the text links of the repository are made with; the run sets the urn and the
 * repository's URL of the document.
 */
public class BasicCommandContext implements CommandContext {

	/**
	 * The only identity field that can change: it is null until the import creates the document,
	 * then the run sets it.
	 */
	private Urn documentUrn;
	/**
	 * The href read from the root element, which may be null.
	 */
	private final String documentUrl;
	private final String documentTitle;
	private final String sessionId;
	/**
	 * Set by build from the link text shared by all parsers.
	 */
	private String recentLinkString;
	/**
	 * Null until the run sets it; buildResult returns this value as the document's URL.
	 */
	private String doorsUrl;

	public BasicCommandContext(Urn documentUrn, String documentUrl, String documentTitle, String sessionId) {
		this.documentUrn = documentUrn;
		this.documentUrl = documentUrl;
		this.documentTitle = documentTitle;
		this.sessionId = sessionId;
	}

	public Urn getDocumentUrn() {
		return documentUrn;
	}

	public void setDocumentUrn(Urn documentUrn) {
		this.documentUrn = documentUrn;
	}

	public String getDocumentUrl() {
		return documentUrl;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getRecentLinkString() {
		return recentLinkString;
	}

	public void setRecentLinkString(String recentLinkString) {
		this.recentLinkString = recentLinkString;
	}

	public String getDoorsUrl() {
		return doorsUrl;
	}

	public void setDoorsUrl(String doorsUrl) {
		this.doorsUrl = doorsUrl;
	}
}
