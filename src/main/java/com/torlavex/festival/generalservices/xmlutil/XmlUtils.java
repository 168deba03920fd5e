/*
 * Copies a string, keeping only the chars that fall inside any range in the configured
 * allowed-character list.
 */
package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.generalservices.util.Pair;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class XmlUtils {

	
	/** Removes characters not allowed by the XML specification.
	 * Illegal characters may otherwise disrupt xml parsing.
	 */
	public static String removeInvalidXmlCharacters(String source) {
		StringCharacterIterator stringIterator = new StringCharacterIterator(
				source);
		StringBuilder stringBuilder = new StringBuilder();
		for (char c = stringIterator.current(); c != CharacterIterator.DONE; c = stringIterator
				.next()) {
			boolean found = false;
			// This is one UTF-16 unit, so each half of a surrogate pair is tested alone.
			int codePoint = c;
			for (Pair<Integer, Integer> range : FestivalConstants.CDATA_CHARACTERS_RANGES) {
				// Both ends are inclusive: a range (32, 126) keeps 'A' (65).
				if (range.getFirst() <= codePoint && codePoint <= range.getSecond()) {
					found = true;
				}
			}

			if (found) {
				stringBuilder.append(c);
			}
		}

		return stringBuilder.toString();
	}
}
