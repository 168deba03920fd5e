package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Utility creating DRX XML streams dynamically
 */
class DrxStream implements DrxConstants {
    private static final int INDENT_SIZE		= 2;
    private static final String MANY_SPACES		= "                                       ";
    private static final int MANY_SPACES_LENGTH = MANY_SPACES.length();
    
    /**
     * True while no start tag is left waiting for its '>', so attributes may only be written while
     * this is false.
     */
    private boolean						elemTagClosed = true;
    /**
     * True from opening an element until it gets text or a child; closing it then yields "/>"
     * instead of a separate end tag.
     */
    private boolean                     elemEmpty;
    /**
     * Defers the newline until the next indent, so an element closed with "/>" or '>' does not end
     * the stream with a trailing newline.
     */
    private boolean                     nlPending = false;

    private final Stack<String>			stack;
    private final StringWriter			writer;

    public DrxStream() {
    	stack = new Stack<String>();
        writer = new StringWriter();
    }
    
    public DrxStream(Element rootElem) {
    	this();
    	this.openElement(rootElem);
    }

	public void writeGuidList(Element container, Element elementName, Collection<Guid> guidList) {
		this.openElement(container);
		writeGuidList(elementName, guidList);
		this.closeElement();
	}
	
	public void writeGuidList(Element elementName, Collection<Guid> guidList) {
		for (Guid guid : guidList) {
			this.openElement(elementName);
			writeAttribute(guid);
			this.closeElement();
		}
	}

	/**
	 * Closes the most recently opened element
	 */
	public void closeElement() {
		try {
			// An empty stack throws here, and that is turned into CLOSE_UNOPENED_ELEMENT below.
			String name = stack.pop();
			// An element with no children or text is closed inside its own start tag, as <Object
			// guid="..."/>.
			if (elemEmpty) {
				writer.write("/>");
				nlPending = true;
			} else {
				indent();
				writer.write("</");
				writer.write(name);
				writer.write('>');
				nlPending = true;
			}
			// The parent now holds at least this child, so it must be closed with a full end tag.
			elemEmpty = false;
			elemTagClosed = true;
		} catch (EmptyStackException e) {
			throw new XmlException(XmlException.Reason.CLOSE_UNOPENED_ELEMENT);
		}
	}
	
	/**
	 * Close the parent element tag if it hasn't been closed already
	 */
	private void closeParentElementTag() {
		// Runs before any child or text is written, so the pending start tag gets its '>' exactly
		// once.
		if (!elemTagClosed) {
			writer.write('>');
			nlPending = true;
			elemTagClosed = true;
		}
	}

    private void flush() {
    	while(!stack.empty()) {
    		closeElement();
    	}
    	writer.flush();
    }

    /**
     * Makes sure that the proper number of spaces for indenting
     * the current stack has been added to the current string
     * buffer.
     */
	private void indent() {
		if (nlPending) {
			writer.write(10); // newline
			nlPending = false;
		}
		
		// INDENT_SIZE spaces per open element, so a tag at depth 3 is preceded by 6 spaces.
		int reqSpaces = INDENT_SIZE * stack.size();
		// add spaces until we get to the necessary length
		while(reqSpaces > 0) {
			// MANY_SPACES is written in whole chunks until the remainder fits; with 39 spaces, a
			// depth of 25 needs 50, written as 39 then 11.
			if (reqSpaces <= MANY_SPACES_LENGTH) {
				writer.write(MANY_SPACES,0,reqSpaces);
				break;
			} else {
				writer.write(MANY_SPACES);
			}
			reqSpaces -= MANY_SPACES_LENGTH;
		}
	}

    /**
     * Write the start of an element with the provided tag name.
     * An attribute must not be added after a sub-element or
     * subtext has been added.
     * 
     * @param	tagName
     * The name of the tag being opened.  Must be a non-empty
     * string.
     */
    public void openElement(final String tagName) {
    	if(tagName == null || tagName.length() == 0) {
    		throw new XmlException(XmlException.Reason.NULL_ELEMENT);
    	}
    	// Also marks the parent non-empty in effect, because closing its tag sets elemTagClosed
    	// before the child is written.
    	closeParentElementTag();   // before xml modification    
    	indent();
    	writer.write("<");
    	writer.write(tagName);

    	// The name pushed here is what closeElement later writes as the end tag.
    	stack.add(tagName);
    	elemTagClosed = false;
    	elemEmpty = true;
    }

    public void openElement(final Element element) {
    	if(element == null) {
    		throw new XmlException(XmlException.Reason.NULL_ELEMENT);
    	}
    	closeParentElementTag();   // before xml modification
    	indent();
    	writer.write("<");
    	writer.write(element.toString());

    	stack.add(element.toString());
    	elemTagClosed = false;
    	elemEmpty = true;
    }
    
    public void addStream(DrxStream drx) {
    	// flush nested stream
    	drx.flush();
    	
    	// close our open tag
    	closeParentElementTag();
    	// The parent receives content, so it will be closed with a full end tag rather than "/>".
    	this.elemEmpty = false;
    	
    	// place the nested stream into my stream
    	indent();
    	writer.flush();
    	
    	// Copies the nested buffer text as it stands; its own lines keep the nested stream's
    	// indentation, which starts at depth zero.
    	writer.getBuffer().append(drx.writer.getBuffer());
    }
    
    /**
     * Closes all open elements first, so calling this ends the document and no more can be added
     * afterwards.
     */
    public String toString() {
    	outer:
    	while(true) {
    		while(!stack.empty()) {
    			closeElement();
    		}
    		writer.flush();
    		break outer;
    	}

    	return writer.toString();
    }
    
    public void writeAttribute(final Guid guid) {
    	writeAttribute(Attribute.GUID,guid.toString());
    }

    /**
     * Like the write Attribute with the attribute name,
     * but transforms the provided Boolean into a string
     * ("true" or "false") for you.
     * 
     * @param attName
     * The name of the attribute being added.
     * 
     * @param value
     * The value (true or false) being created
     */
    public void writeAttribute(
    		final Attribute attName, final boolean value) {
    	writeAttribute(attName,(value ? "true" : "false"));
    }

    /**
     * Like the write Attribute with the attribute name,
     * but writes the string form of the provided guid.
     * 
     * @param atr
     * The name of the attribute being added.
     * 
     * @param guid
     * The guid being written
     */
    public void writeAttribute(final Attribute atr, final Guid guid) {
    	writeAttribute(atr,guid.toString());
    }

    /**
     * Like the write Attribute with the attribute name,
     * but transforms the provided int into a string
     * for you.
     * 
     * @param name
     * The name of the attribute being added.
     * 
     * @param value
     * The value being written
     */
    public void writeAttribute(
    		final Attribute name, final int value) {
    	writeAttribute(name,Integer.toString(value));
    }

    /**
     * Like the write Attribute with the attribute name,
     * but transforms the provided long into a string
     * for you.
     * 
     * @param name
     * The name of the attribute being added.
     * 
     * @param value
     * The value being written
     */
    public void writeAttribute(
    		final Attribute name, final long value) {
    	writeAttribute(name,Long.toString(value));
    }

    /**
     * Writes an attribute into the currently open element tag.
     * The value is escaped.
     * 
     * @param name
     * The name of the attribute being added.
     * 
     * @param value
     * The value being written
     */
    public void writeAttribute(
    		final Attribute name, final String value) {

    	// Attributes are only valid while the start tag is still open, before any text or child is
    	// written.
    	if(elemTagClosed) {
    		throw new XmlException(XmlException.Reason.CLOSED_ELEMENT);
    	}
    	if(name == null) {
    		throw new XmlException(XmlException.Reason.NULL_ATTRIBUTE);
    	}
    	try {
    		writer.write(' ');
    		writer.write(name.getXmlTag());
    		writer.write("=\"");
    		// A null value writes nothing, giving name="".
    		writeEscaped(value);
    		writer.write('"');
    	} catch (IOException e) {
			throw new XmlException(e);
		}
    }

	/**
	 * Writes the 'src' parameter to this stream, converting reserved characters into XML escape sequences. Escape sequences start with the
	 * character '&'; the following escapes are defined:
	 * <ul>
	 * <li>&amp;amp;</li>
	 * <li>&amp;lt;</li>
	 * <li>&amp;gt;</li>
	 * <li>&amp;apos;</li>
	 * <li>&amp;quot;</li>
	 * <li>&amp;#xA;</li>
	 * </ul>
	 * Nothing is written if the input String is null.
	 * 
	 * @param src
	 *            The non-escaped input String
	 */
	protected void writeEscaped(final String src) throws IOException {
		writeEscaped(src, 0, writer);
	}
	
    /**
     * Adds the text of the element
     * 
     * @param text
     * The text to add to the element.
     */
	public void writeText(final String text) {
		// Text is escaped but not indented, so it sits right after the start tag's '>'.
		try {
			closeParentElementTag();
			writeEscaped(text);
    		elemEmpty = false;
		} catch (IOException e) {
			throw new XmlException(e);
		}
	}


	/**
	 * Escapes the XML reserved characters &amp;, &lt;, &gt;, ' and " as well as newlines.
	 * 
	 * @param src
	 *            A non-escaped String
	 * @return The escaped String, the input String if nothing needed escaping, or null if the input was null
	 */
	public static String escape(final String src) {
		// Returns null for null, whereas writeEscaped writes nothing for null.
		if (src == null) {
			return null;
		}

        int len = src.length();
        int pos = 0;
        
        // step 1=>find first escape char
        while(true) {
        	// Only the five XML reserved characters are searched for here; a string whose only
        	// special character is '\n' is returned unchanged, although writeEscaped would encode
        	// the newline.
        	if(pos == len) break;   // not found
            switch (src.charAt(pos)) {
            case '&':
            case '<':
            case '>':
            case '\'':
            case '"':
            	break;  // found
            default:
            	pos++;
            	continue;
            }
            break;
        }
        if(pos == len) {
        	return src;   // no escape chars found, can safely return original String
        }
		
        StringWriter writer = null;
		try {
			writer = new StringWriter();
			// The scan restarts from the first reserved character, while the text before it is
			// still copied because nonEscapeStart starts at 0.
			writeEscaped(src,pos,writer);
			writer.flush();
			return writer.toString();
		} catch(IOException e) {
			throw new XmlException(e);
		}
	}
	
	/**
	 * Writes the source string to the given writer, escaping reserved characters
	 * found at or after the given start position.
	 * 
	 * @param src
	 *            A non-escaped String
	 * @param escapeStartPosition
	 *            The position to start looking for characters to escape
	 * @param writer
	 *            The target of the escaped output
	 */
	protected static void writeEscaped(
			final String src,
			int escapeStartPosition,
			final Writer writer) throws IOException {
		if (src == null) {
			return;
		}
		int len = src.length();
		int pos = escapeStartPosition;
		// Start of the run of characters not yet copied; each run is written in one call just
		// before its escape or at the end.
		int nonEscapeStart = 0;
		while(true) {                                       // loop over tail of string
			if(pos == len) break;
	        switch (src.charAt(pos)) {
	        case '&':
	        	if(pos > nonEscapeStart) {
		        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
	        	}
	        	writer.write("&amp;");
	        	// The next unescaped run begins after the character just replaced.
	        	nonEscapeStart = ++pos;
	            continue;
	            
	        case '<':
	        	if(pos > nonEscapeStart) {
		        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
	        	}
	        	writer.write("&lt;");
	        	nonEscapeStart = ++pos;
	            continue;
	            
	        case '>':
	        	if(pos > nonEscapeStart) {
		        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
	        	}
	        	writer.write("&gt;");
	        	nonEscapeStart = ++pos;
	            continue;
	            
	        case '\'':
	        	if(pos > nonEscapeStart) {
		        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
	        	}
	        	writer.write("&apos;");
	        	nonEscapeStart = ++pos;
	            continue;
	            
	        case '"':
	        	if(pos > nonEscapeStart) {
		        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
	        	}
	        	writer.write("&quot;");
	        	nonEscapeStart = ++pos;
	            continue;

	        case '\n':
	        	if(pos > nonEscapeStart) {
		        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
	        	}
	        	writer.write("&#xA;");
	        	nonEscapeStart = ++pos;
	            continue;

	        default:
	        	++pos;
	            continue;
	        }
		}
    	// Writes the trailing run after the last escape, or the whole string if nothing was
    	// escaped.
    	if(pos > nonEscapeStart) {
        	writer.write(src,nonEscapeStart,pos-nonEscapeStart);
    	}
	}
}
