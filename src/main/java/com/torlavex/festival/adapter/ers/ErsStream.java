package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * An ErsStream builds up a stream of text by beginning a stream with the root {@link Element} and adding
 * other {@link Element}s / {@link Attribute}s / text using append-only methods. When the stream is complete
 * you can get the result string using {@link #toString() toString()}.
 */
class ErsStream implements ErsConstants {
		
	/** <code>true</code> if an opened element has no children (i.e. needs to be short-closed). */
	private boolean elemEmpty;

	/** <code>true</code> if the parent element has already been "close bracketed" with an ">" */
	private boolean elemTagClosed = true;

	/**
	 * Stack that contains unclosed Elements.
	 */
	private final Stack<String> stack = new Stack<String>();

	/**
	 * Kept as a StringWriter so addStream can append another stream's buffer directly via
	 * getBuffer().
	 */
	private final StringWriter writer = new StringWriter();
	
	public ErsStream() {
		super();
	}
	
	/**
	 * Opens the root but leaves its start tag unclosed, so attributes for the root may still
	 * follow.
	 */
	public ErsStream( ErsConstants.Element root ) {
		super();
		openElement( root );
	}
	
	public void writeGuidList( final ErsConstants.Element parent, final ErsConstants.Element item, final Collection<Guid> guids ) {
		openElement( parent );
		writeGuidList( item, guids );
		closeElement();
	}

	public void writeGuidList( final ErsConstants.Element item, final Collection<Guid> guids ) {
		for( final Guid guid : guids ) {
			openElement( item );
			writeAttribute( guid );
			closeElement();
		}
	}
		
	/**
	 * Writes "/>" when nothing was added since the matching open, otherwise a full end tag with
	 * the popped name. Closing with an empty stack raises CLOSE_UNOPENED_ELEMENT.
	 */
	public void closeElement() {
		try {
			final String name = stack.pop();
			// elemEmpty only tracks the most recent open; after a child closes it is false, so
			// every enclosing element gets a full end tag.
			if ( elemEmpty ) {
				writer.write( "/>" );
			} else {
				writer.write( "</" );
				writer.write( name );
				writer.write( '>' );
			}
			elemEmpty = false;
			elemTagClosed = true;
		} catch (final EmptyStackException ese) {
			throw new XmlException( XmlException.Reason.CLOSE_UNOPENED_ELEMENT );
		}		
	}

	private void closeParentElementTag() {
		if ( !elemTagClosed ) {
			writer.write( '>' );
			elemTagClosed = true;
		}
	}
	
	/**
	 * Closes every element still open, so toString always yields balanced output even if callers
	 * forgot closeElement.
	 */
	private void flush() {
		while ( !stack.empty() )
			this.closeElement();
		writer.flush();
	}

	public void openElement( final String name ) {
		if ( name == null || name.length() == 0 ) {
			throw new XmlException( XmlException.Reason.NULL_ELEMENT );
		}
		
		// The parent's start tag must get its ">" before a child's "<" is written; this also ends
		// the parent's attribute phase.
		closeParentElementTag();
		writer.write( '<' );
		writer.write( name );
		stack.add( name );
		elemTagClosed = false;
		elemEmpty = true; // will change if a child is added.		
	}
	
	public void openElement( final Element element ) {
		if ( element == null ) {
			throw new XmlException( XmlException.Reason.NULL_ELEMENT );
		}
		closeParentElementTag();
		writer.write( '<' );
		writer.write( element.toString() );
		stack.add( element.toString() );
		elemTagClosed = false;
		elemEmpty = true; // will change if a child is added.				
	}

	/**
	 * Append the given input stream to this stream. 
	 * @param stream  A well-formed XML document; all opened elements in the document must be closed by the end of the document.
	 */
	public void addStream( ErsStream stream ) {
		
		// Flushing closes all of the appended stream's open elements, so the stream is complete
		// before its text is copied in.
		stream.flush();
		
		if ( !elemTagClosed ) closeParentElementTag();
		
		// The appended content counts as a child, so the current element will get a full end tag
		// rather than "/>".
		elemEmpty = false;
		
		writer.flush();
		
		/* Can now add to the string buffer directly */ 
		writer.getBuffer().append( stream.writer.getBuffer() );
		
	}

	/**
	 * Get a String representation of this stream.
	 * Note: You can no longer add/change the stream contents once a stream has been converted to a string.
	 * @return A well-formed XML document
	 */
	public String toString() {
		// Flushing closes all open elements, so any later open, attribute or text would land after
		// the root's end tag.
		flush();
		return writer.toString();
	}
	
	public void writeAttribute( final Guid guid ) {
		writeAttribute( Attribute.GUID, guid.toString() ); 
	}
	
	public void writeAttribute( final Attribute attr, final boolean value ) {
		writeAttribute( attr, value ? "true" : "false" );
	}
	
	public void writeAttribute( final Attribute atr, final Guid guid ) {
		writeAttribute( atr, guid.toString() );
	}

	public void writeAttribute( final Attribute name, final int value ) {
		writeAttribute( name, Integer.toString( value ) );
	}
	
	public void writeAttribute( final ErsConstants.Attribute name, final long value ) {
		writeAttribute( name, Long.toString( value ) );		
	}
	
	public void writeAttribute( final ErsConstants.Attribute name, final String value ) {
		// Attributes are only legal while the current start tag is still open, i.e. before any
		// child, text or close.
		if ( elemTagClosed ) {
			throw new XmlException( XmlException.Reason.CLOSED_ELEMENT );
		}
		if ( name == null ) {
			throw new XmlException( XmlException.Reason.NULL_ATTRIBUTE );
		}

		try {
			writer.write( ' ' );
			writer.write( name.getXmlTag() );
			writer.write( '=' );
			writer.write( '\"' );
			writeEscaped(value);
			writer.write( '\"' );
		} catch (final IOException ioe) {
			throw new XmlException( ioe );
		}
	}
	
	/**
	 * Write an escaped version of the src String to this stream.
	 * @param src
	 */
	protected void writeEscaped( String src ) throws IOException {
		// Starting at 0 makes writeEscaped scan the whole value.
		writeEscaped( src, 0, writer );
	}
	
	public void writeText( final String text ) {
		try {
			if ( !elemTagClosed ) closeParentElementTag();
			
			writeEscaped( text );
			
			elemEmpty = false;
		} catch ( IOException e) {
				throw new XmlException( e );
		}	
	}

	/**
	 * Returns src unchanged when nothing needs escaping. Example: "a<b" finds pos 1 and becomes
	 * "a&lt;b". A newline is not in this pre-scan, so text whose only special character is a
	 * newline is returned as is.
	 */
	public static String escape( final String src ) {
		if ( src == null ) return null;
		
		final int len = src.length();
		int pos = len;
		loop:
			for( int i = 0; i < len; ++i ) {
				final char ch = src.charAt( i );
				switch( ch ) {
				case '<':
				case '>':
				case '&':
				case '\'':
				case '\"':
					pos = i;
					break loop;
				}
			}
		
		if ( pos == len ) return src;
		
		try {
			final StringWriter writer = new StringWriter();
			writeEscaped( src, pos, writer );
			writer.flush();
			return writer.toString();
		} catch ( IOException e) {
			throw new XmlException( e );
		}
	}
	
	/**
	 * Write out an escaped version of the src String.
	 * @param src
	 * @param escapeStartPosition Start position of the first character requiring escaping.
	 * @param writer
	 */
	protected static void writeEscaped( final String src, int escapeStartPosition, final Writer writer ) throws IOException {
		
		// A null value is written as nothing, so the attribute appears as name="".
		if ( src == null ) return;
		
		int nonEscapeStart = 0;
		final int len = src.length();
		
		// Characters before escapeStartPosition are still copied by the final write, since
		// nonEscapeStart begins at 0.
		int pos = escapeStartPosition;
		for( ; pos < len; ++pos ) {
			switch( src.charAt( pos ) ) {
			case '<':
				if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
				writer.write( "&lt;" );
				nonEscapeStart = pos + 1;
				break;
			case '>':
				if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
				writer.write( "&gt;" );
				nonEscapeStart = pos + 1;
				break;
			case '&':
				if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
				writer.write( "&amp;" );
				nonEscapeStart = pos + 1;
				break;
			case '\'':
				if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
				writer.write( "&apos;" );
				nonEscapeStart = pos + 1;
				break;
			case '\"':
				if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
				writer.write( "&quot;" );
				nonEscapeStart = pos + 1;
				break;
			// Newlines become a character reference so they survive attribute-value normalization.
			case '\n':
				if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
				writer.write( "&#xA;" );
				nonEscapeStart = pos + 1;
				break;
			}
		}
		
		// Copies the unescaped tail after the last special character, or the whole string if none
		// was found.
		if ( pos > nonEscapeStart ) writer.write( src, nonEscapeStart, pos - nonEscapeStart );
	}
	
	
} // end ErsStream
