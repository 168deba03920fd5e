package com.torlavex.festival.rest.command.context;

import java.util.HashMap;

/**
 * The contexts of a run of commands, by what they hold.
 */
public class CommandContextMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each key names the context one kind of command reads. Being a HashMap, a second put under
	 * the same key replaces the first context.
	 */
	public enum CommandKey {
		/** BasicCommandContext: the document being imported */
		DOCUMENT_BASIC,
		/** AttachmentMapContext */
		ATTACH_MAPPING,
		/** AttachmentWriteContext */
		ATTACH_WRITE
	}
}
