package com.torlavex.festival.rest.result;

import java.util.Map;

/**
 * The attachments an import of a document awaits: picture id to the urn the attachment is written to.
 */
public class DocumentMappingResult {

	private final Map<String, String> objectMap;

	/**
	 * The map is held as passed in, and getObjectMap returns that same map.
	 */
	public DocumentMappingResult(Map<String, String> objectMap) {
		this.objectMap = objectMap;
	}

	public Map<String, String> getObjectMap() {
		return objectMap;
	}
}
