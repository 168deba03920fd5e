package com.torlavex.festival.json;

/**
 * A word of a JSON protocol: the key or literal the JSONWriter writes for it.
 */
public interface JSONVocabulary {

	/**
	 * Written through key or keyValue, so it is escaped and quoted like any string.
	 */
	String getToken();
}
