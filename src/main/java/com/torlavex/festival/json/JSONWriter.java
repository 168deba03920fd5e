package com.torlavex.festival.json;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * If you are calling operations from multiple threads you MUST do so inside a critical block -
 * this class is neither atomic nor thread safe.
 */
@NotThreadSafe
public class JSONWriter {

	/**
	 * Every call appends a token here; nothing is written until flush, and the tokens are parsed
	 * again on each flush or validate.
	 */
	private final List<Object> tokens = new ArrayList<Object>();
	private final Writer writer;
	private StringBuffer validatingBuffer = new StringBuffer();

	/**
	 * Building tokens for state-machine traversal
	 */
	public enum ControlToken {
		OS, // object start
		OE, // object end,
		AS, // array start
		AE  // array end
	}

	/**
	 * Outputting strings
	 */
	protected enum JSONOutputToken {
		OPEN_CURLY("{"),
		CLOSE_CURLY("}"),
		OPEN_SQUARE("["),
		CLOSE_SQUARE("]"),
		SEMI_COLON(":"),
		COMMA(",");
		private String token = null;
		JSONOutputToken(String token) {
			this.token = token;
		}
		public String getToken() {
			return token;
		}
	}

	/**
	 * Determines which way JSON is written
	 */
	public enum Mode {
		/** Creates a hierarchal structure in a string buffer internal to this class before writing */
		MODEL,
		/** Streams tokens directly into a Writer*/
		STREAM
	}

	private int depth = 0;

	/** Has flush been called, if so, in MODEL mode we cannot do so again. */
	private boolean flushed = false;
	/** Position of the next token to be read from the stack */
	private int lastToken = 0;
	/** records the position we have written too - typically this is the same as lastToken except in streaming conditions*/
	private int flushedToToken = 0;
	/** Determines which mode we are operating in */
	private final Mode currentMode;
	/** Set while validate() runs, so output goes to the validating buffer */
	private boolean validating = false;
	/**
	 * Used only by the streamed structures to decide whether a comma comes next.
	 */
	private boolean hasPredecessor = false;


	/**
	 * Empty construction is not possible we have to specify a writer
	 */
	public JSONWriter(Mode mode, Writer writer) {
		currentMode = mode;
		this.writer = writer;
	}

	/**
	 * Rolls back to the last flushed state if there are any flushed
	 * tokens, else resets to the empty state.
	 */
	public void reset() {
		// how many tokens are we removing
		int numToRemove = tokens.size() - flushedToToken;
		// reset local data
		for (int i = 0; i < numToRemove; i++) {
			tokens.remove(tokens.size() - 1);
		}
		// reset in flight data
		lastToken -= numToRemove;
	}

	// Intermediary methods

	public JSONWriter array() {
		tokens.add(ControlToken.AS);
		return this;
	}

 	public JSONWriter object() {
		tokens.add(ControlToken.OS);
		return this;
	}

	public JSONWriter endArray() {
		tokens.add(ControlToken.AE);
		return this;
	}

	public JSONWriter endObject() {
		tokens.add(ControlToken.OE);
		return this;
	}

	public JSONWriter key(String key) {
		tokens.add(JSONWriter.escape(key));
		return this;

	}
	public JSONWriter keyValue(String key, String value) {
		tokens.add(JSONWriter.escape(key));
		tokens.add(JSONWriter.escape(value));
		return this;
	}

	public JSONWriter keyValue(String key, int value) {
		tokens.add(JSONWriter.escape(key));
		// Numbers are stored without escaping, so they are written unquoted.
		tokens.add(Integer.toString(value));
		return this;
	}

	public JSONWriter keyValue(String key, double value) {
		tokens.add(JSONWriter.escape(key));
		tokens.add(Double.toString(value));
		return this;
	}

	public JSONWriter keyValue(String key, Boolean value) {
		key(key);
		// The Boolean is unboxed into value(boolean), so a null value throws NullPointerException.
		value(value);
		return this;
	}

	public JSONWriter key(JSONVocabulary key) {
		return key(key.getToken());
	}

	public JSONWriter keyValue(JSONVocabulary key, String value) {
		return keyValue(key.getToken(), value);
	}

	public JSONWriter keyValue(JSONVocabulary key, int value) {
		return keyValue(key.getToken(), value);
	}

	public JSONWriter keyValue(JSONVocabulary key, boolean value) {
		return key(key).value(value);
	}

	public JSONWriter keyValue(JSONVocabulary key, Boolean value) {
		return keyValue(key.getToken(), value);
	}

	public JSONWriter value(String value) {
		tokens.add(JSONWriter.escape(value));
		return this;
	}

	public JSONWriter value(int value) {
		tokens.add(Integer.toString(value));
		return this;
	}

	public JSONWriter value(double value) {
		tokens.add(Double.toString(value));
		return this;
	}

	public JSONWriter value(long value) {
		tokens.add(Long.toString(value));
		return this;
	}

	public JSONWriter value(boolean value) {
		tokens.add(Boolean.toString(value));
		return this;
	}

	/**
	 * Gives an enumeration type to be written - as a string
	 */
	public JSONWriter value(Enum<?> value) {
		// The enum's name() is passed through escape, so it is written as a quoted string.
		return value(value.name());
	}

	/**
	 * Gives a guid value; a missing guid is written as null.
	 */
	public JSONWriter value(Guid value) {
		if (value == null) {
			tokens.add("null");
			return this;
		}
		return value(value.toString());
	}

	public void flush() {

		// In MODEL mode the whole token list is rebuilt and written on each flush, so a second
		// flush would repeat the document; STREAM mode may flush repeatedly because shouldWrite
		// skips tokens already written.
		if ((Mode.MODEL.equals(currentMode)) && flushed) {
			throw new JSONException(JSONException.Reason.FLUSH_ALREADY_CALLED);
		}

		validating = false;
		flushed = true;

		JSONStructure jsonStructure = processStack();

		try {
			if (null != jsonStructure) {
				writer.write(jsonStructure.structureBuffer.toString());
				writer.flush();
			}
		} catch (Exception e) {
			throw new JSONException(e);
		} finally {
			// Runs even when writing fails, so a later flush or reset treats every token processed
			// so far as already written.
			flushedToToken = lastToken;
		}
	}

	private JSONStructure processStack() {

		JSONStructure jsonStructure = null;
		lastToken = 0;

		if (tokens.size() > 0) {

			// The first token must be OS or AS; a leading key or value throws here, and a leading
			// OE or AE throws in the switch below.
			Object firstToken = peekNextToken();
			if (!(firstToken instanceof ControlToken)) {
				throw new JSONException(JSONException.Reason.UNEXPECTED_OUTPUT_START);
			}
			ControlToken startToken = (ControlToken) getNextToken();
			switch (startToken) {
				case OS : // object (key-value pairs)
					jsonStructure = new ObjectTokenConsumer().process();
					break;

				case AS : // array
					jsonStructure = new ArrayTokenConsumer().process();
					break;

				default : // not an open object!
					throw new JSONException(JSONException.Reason.UNEXPECTED_PARSE_ERROR);
			} // switch (token)
		}
		return jsonStructure;
	}

	public void validate() {
		if (Mode.STREAM.equals(currentMode)) {
			throw new JSONException(JSONException.Reason.CANNOT_VALIDATE_IN_STAREM_MODE);
		}
		// A fresh buffer on each call means output from an earlier validation is discarded.
		validatingBuffer = new StringBuffer();
		validating = true;
		try {
			// processStack resets lastToken to 0, so validating consumes nothing and flush still
			// sees every token.
			processStack();
		} finally {
			validating = false;
		}
	}

	private class ObjectTokenConsumer {

		/**
		 * A state-machine driven parser which consumes tokens until the end of
		 * the current object is found at which point control is returned to the
		 * parent
		 */
		public JSONWriter.JSONObject process() {

			JSONObject jsonObject = newJSONObject();

			Object currentItem = getNextToken();
			Object lastItem = null;

			while (null != currentItem) {

				LogSystem.debug(JSONWriter.class, getIndent(" ") + "{0}", new Object[]{currentItem});

				if (currentItem instanceof ControlToken) {
					switch ((ControlToken) currentItem) {
						case OS : {
							// lastToken already points past this OS, so offset 1 is the OS itself
							// and offset 2 is the token before it; OS directly after OS means an
							// object with no key, which is rejected.
							if ((peekPreviousToken(2) instanceof ControlToken) &&
								((ControlToken)peekPreviousToken(2)).equals(ControlToken.OS)){
								throw new JSONException(JSONException.Reason.UNEXPECTED_OBJECT);
							}
							JSONObject jsonChildObject = new ObjectTokenConsumer().process();
							switch (currentMode) {
								case MODEL :
									// A child object is placed in MODEL mode only when a key
									// precedes it; after any child the pending key is cleared.
									if (null != jsonChildObject &&
										null != lastItem) {
										((JSONModelledObject)jsonObject).put(lastItem.toString(), jsonChildObject);
										lastItem = null;
									}

							} // switch (currentMode)
							if (null != lastItem) {
								lastItem = null;
							}
						} // case OS
						break;
						case AS : {
							JSONArray jsonChildArray = new ArrayTokenConsumer().process();
							switch (currentMode) {
								case MODEL :
									if (null != lastItem) {
										((JSONModelledObject)jsonObject).put(lastItem.toString(), jsonChildArray);
										lastItem = null;
									}

							} // switch (currentMode)
						} // case AS
						break;
						case OE : {
							if ((peekPreviousToken(3) instanceof ControlToken) &&
								((ControlToken)peekPreviousToken(3)).equals(ControlToken.OS)){
								if (!(peekPreviousToken(2) instanceof ControlToken) ||
									!((ControlToken)peekPreviousToken(2)).equals(ControlToken.OE)){
									throw new JSONException(JSONException.Reason.OBJECT_KEY_NOT_CLOSED);
								}
							}
							jsonObject.close();
							return jsonObject;
						} // case OE
						case AE : {
							throw new JSONException(JSONException.Reason.UNEXPECTED_END_OF_ARRAY);
						} // case AE
						default : {
							throw new JSONException(JSONException.Reason.UNEXPECTED_PARSE_ERROR);
						}
					} // switch token
				} else {
					if (null != lastItem) {
						jsonObject.put(lastItem.toString(), currentItem.toString());
						lastItem = null;
					} else if (Mode.STREAM.equals(currentMode) && (peekNextToken() instanceof ControlToken)) {
						((JSONStreamedObject)jsonObject).key(currentItem);
					} else if (Mode.STREAM.equals(currentMode) && (tokens.size() == lastToken)) {
						((JSONStreamedObject)jsonObject).key(currentItem);
					} else {
						// Holds the key until its value arrives; the next plain token becomes the
						// value.
						lastItem = currentItem;
					}
				}
				// When the tokens run out before a matching end token, the loop stops and the
				// structure is returned without close() being called.
				currentItem = (tokens.size() > 0) ? getNextToken() : null;
			}
			return jsonObject;
		} // process();
	}

	private class ArrayTokenConsumer {

		/**
		 * A state-machine driven parser builds a JSONArray
		 */
		public JSONArray process() {
			JSONArray jsonArray = newJSONArray();

			Object currentItem = getNextToken();

			while (null != currentItem) {

				LogSystem.debug(JSONWriter.class, getIndent(" ") + "{0}", new Object[]{currentItem});

				if (currentItem instanceof ControlToken) {
					switch ((ControlToken)currentItem) {
						case OS : {
							JSONObject jsonChildObject = new ObjectTokenConsumer().process();
							switch (currentMode) {
								case MODEL :
									jsonArray.add(jsonChildObject);
							} // switch (currentMode)
						} // case OS
						break;
						case AS : {
							JSONArray jsonChildArray = new ArrayTokenConsumer().process();
							switch (currentMode) {
								case MODEL :
									jsonArray.add(jsonChildArray);
							}
						} // case AS
						break;
						case OE : {
							throw new JSONException(JSONException.Reason.UNEXPECTED_END_OF_OBJECT);
						} // case OE
						case AE :{
							jsonArray.close();
							return jsonArray;
						} // case AE
						default : {
							throw new JSONException(JSONException.Reason.UNEXPECTED_PARSE_ERROR);
						}
					} // switch token
				} else {
					jsonArray.add(currentItem.toString());
				}
				currentItem = (tokens.size() > 0) ? getNextToken() : null;
			}
			return jsonArray;
		} // process();
	}

	/**
	 * Returns the next token or null if there are no further tokens and bumps the pointer
	 */
	private Object getNextToken() {
		if (lastToken < tokens.size()) {
			Object got = tokens.get(lastToken);
			lastToken++;
			return got;
		}
		return null;
	}

	/**
	 * Looks at the next token, but does not increment the pointer
	 */
	private Object peekNextToken() {
		if (lastToken < tokens.size()) {
			return tokens.get(lastToken);
		}
		return null;
	}

	private Object peekPreviousToken(int offset) {
		// Returns null for a position before the start of the list, so the callers' instanceof
		// checks simply fail there.
		int previousPosition = (lastToken - offset);
		if ((previousPosition < tokens.size()) && (previousPosition >= 0)) {
			return tokens.get(previousPosition);
		}
		return null;
	}
	/**
	 * Returns indentation for level of recursion
	 */
	private String getIndent(String prefix) {
		StringBuffer stringBuffer = new StringBuffer();
		// Each depth level adds two copies of the prefix, and a single trailing space is always
		// added.
		for (int i = 0; i < depth; i++) {
			stringBuffer.append(prefix);
			stringBuffer.append(prefix);
		}
		stringBuffer.append(" ");
		return stringBuffer.toString();
	}

	JSONObject newJSONObject() {
		switch (currentMode) {
			case MODEL:
				return new JSONModelledObject();
			default :
				return new JSONStreamedObject();
		}
	}

	JSONArray newJSONArray() {
		switch (currentMode) {
			case MODEL:
				return new JSONModelledArray();
			default :
				return new JSONStreamedArray();
		}
	}

	/**
	 * Quotes a string and escapes its special characters for JSON output.
	 */
	public static String escape(String string) {
		// Null and empty strings both become the quoted empty string "".
		if ((string == null) || (string.length() == 0)) {
			return "\"\"";
		}

		char character;
		char previousCharacter = 0;
		String hex;
		StringBuffer escapedText = new StringBuffer();
		final StringCharacterIterator iterator = new StringCharacterIterator(string);

		character = iterator.current();
		previousCharacter = 0;
		escapedText.append('\"');
		while (character != CharacterIterator.DONE) {
			switch (character) {
				case '\\' :
				case '\"' :
					escapedText.append('\\');
					escapedText.append(character);
					break;
				case '/' :
					// Only the sequence "</" is escaped, giving "<\/"; a lone '/' is left as it
					// is.
					if (previousCharacter == '<') {
						escapedText.append('\\');
					}
					escapedText.append(character);
					break;
				case '\b' :
					escapedText.append("\\b");
					break;
				case '\t' :
					escapedText.append("\\t");
					break;
				case '\n' :
					escapedText.append("\\n");
					break;
				case '\f' :
					escapedText.append("\\f");
					break;
				case '\r' :
					escapedText.append("\\r");
					break;
				default :
					if (character < ' ') {
						hex = "000" + Integer.toHexString(character);
						escapedText.append("\\u" + hex.substring(hex.length() - 4));
					} else {
						escapedText.append(character);
					}
			}
			previousCharacter = character;
			character = iterator.next();
		}
		escapedText.append('\"');
		return escapedText.toString();
	}

	/** Indicates a valid starting type of JSON complex data type */
	abstract class JSONStructure {
		StringBuffer structureBuffer = new StringBuffer();
		abstract void close();

		private Appendable getBuffer() {
			// Validation takes precedence over the mode, so validate() never writes to the writer
			// or to a structure buffer.
			if (validating) {
				return validatingBuffer;
			}
			switch (currentMode) {
				case STREAM :
					return writer;
				default :
					return structureBuffer;
			}
		}

		protected void writeControl(JSONOutputToken token) {
			if (shouldWrite()) {
				try {
					getBuffer().append(token.getToken());
				} catch (IOException e) {
					throw new JSONException(JSONException.Reason.UNEXPECTED_ERROR, e);
				}
			}
		}

		protected void writeText(JSONStructure structure) {
			writeText(structure.structureBuffer.toString());
		}

		protected void writeText(String text)  {
			if (shouldWrite()){
				try {
					getBuffer().append(text);
				} catch (IOException e) {
					throw new JSONException(JSONException.Reason.UNEXPECTED_ERROR, e);
				}
			}
		}

		/** Has the item set not already been flushed - if we are in streaming mode */
		public boolean shouldWrite() {
			// processStack always restarts at token 0, so in STREAM mode every flush replays the
			// whole list; only tokens beyond flushedToToken are written, which keeps earlier
			// output from being sent twice.
			if (Mode.STREAM.equals(currentMode)) {
				return lastToken > flushedToToken;
			}
			return true;
		}
	}

	private abstract class JSONObject extends JSONStructure {
		abstract void put(String key, String value);
		abstract void close();
	}
	/** JSONObject is a collection of key=value */
	private class JSONModelledObject extends JSONObject {

		/**
		 * The comma state is kept per object, because in MODEL mode each child builds its own
		 * buffer before its parent copies it in.
		 */
		private boolean localHasPredecessor = false;

		public JSONModelledObject() {
			writeControl(JSONOutputToken.OPEN_CURLY);
			localHasPredecessor = false;
		}

		public void put(String key, JSONStructure value) {
			if (localHasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
			}
			writeText(key);
			writeControl(JSONOutputToken.SEMI_COLON);
			writeText(value);
			localHasPredecessor = true;
		}

		public void put(String key, String value) {
			if (localHasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
			}
			writeText(key);
			writeControl(JSONOutputToken.SEMI_COLON);
			writeText(value);
			localHasPredecessor = true;
		}

		@Override
		public void close() {
			writeControl(JSONOutputToken.CLOSE_CURLY);
			localHasPredecessor = false;
		}
	}

	private class JSONStreamedObject extends JSONObject {

		public JSONStreamedObject() {
			// hasPredecessor is shared by all streamed structures, because nested ones write
			// straight to the same writer; it records whether a comma is needed before the next
			// item at the current position.
			if (hasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
				hasPredecessor = false;
			}
			writeControl(JSONOutputToken.OPEN_CURLY);
		}

		public void key(Object key) {
			if (hasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
				hasPredecessor = false;
			}
			writeText((String)key);
			writeControl(JSONOutputToken.SEMI_COLON);
			// A value has to follow the key, so no comma may be written before it.
			hasPredecessor = false;
		}

		public void put(String key, String value) {
			// The key sits just before the value; if an earlier flush already wrote it through
			// key(), only the value is written here.
			if (lastToken - 1 > flushedToToken) {
				if (hasPredecessor) {
					writeControl(JSONOutputToken.COMMA);
					hasPredecessor = false;
				}
				writeText(key);
				writeControl(JSONOutputToken.SEMI_COLON);
			}
			writeText(value);
			hasPredecessor = true;
		}

		@Override
		public void close() {
			writeControl(JSONOutputToken.CLOSE_CURLY);
			// Set to true so that a sibling which follows this object is preceded by a comma.
			hasPredecessor = true;
		}
	}

	private abstract class JSONArray extends JSONStructure {
		abstract void add(String value);
		abstract void add(JSONStructure value);
		abstract void close();
	}

	/**
	 * JSONArray is an ordered list  of values
	 */
	private class JSONModelledArray extends JSONArray {

		/**
		 * The comma state is kept per array for the same reason as in JSONModelledObject.
		 */
		private boolean localHasPredecessor = false;

		public JSONModelledArray() {
			writeControl(JSONOutputToken.OPEN_SQUARE);
			localHasPredecessor = false;
		}

		public void add(JSONStructure value) {
			if (localHasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
			}
			writeText(value);
			localHasPredecessor = true;
		}

		public void add(String value) {
			if (localHasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
			}
			writeText(value);
			localHasPredecessor = true;
		}

		public void close() {
			writeControl(JSONOutputToken.CLOSE_SQUARE);
			localHasPredecessor = false;
		}
	}

	private class JSONStreamedArray extends JSONArray {
		private JSONStreamedArray() {
			if (hasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
				hasPredecessor = false;
			}
			writeControl(JSONOutputToken.OPEN_SQUARE);
		}

		public void add(JSONStructure value) {
			if (hasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
				hasPredecessor = false;
			}
			writeText(value);
			hasPredecessor = true;
		}

		public void add(String value) {
			if (hasPredecessor) {
				writeControl(JSONOutputToken.COMMA);
				hasPredecessor = false;
			}
			writeText(value);
			hasPredecessor = true;
		}

		public void close() {
			writeControl(JSONOutputToken.CLOSE_SQUARE);
			// Set to true so that a sibling which follows this array is preceded by a comma.
			hasPredecessor = true;
		}
	}
}
