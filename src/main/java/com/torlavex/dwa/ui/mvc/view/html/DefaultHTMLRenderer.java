/*
 * Turns view cells into HTML fragments. It has two entry points: render handles paragraph-numbered
 * view parts, with heading and indent styling, and renderTableCell handles table cells. Both point
 * the conversion context at the cell's object and then delegate to buildCellHtml. That method
 * streams nested elements through a StAX writer into a string. Each attribute value gets its own
 * div, which may hold an editor-launcher image and is formatted by fundamental type: enumerations,
 * dates, numbers or generic DRML. Values the user cannot read are replaced by localized lock
 * messages. Small helpers map paragraph numbers to levels and map levels or value types to CSS
 * classes.
 */
package com.torlavex.dwa.ui.mvc.view.html;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.ui.mvc.view.editors.EditorTypes;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.CssClass;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlAttribute;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlElement;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl.StaticContent;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.TableCellContent;
import com.torlavex.festival.rmservices.vo.view.ViewPart;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * A default renderer for printing the DRML values of view cells as HTML
 *
 */
public class DefaultHTMLRenderer
{
	/**
	 * Attribute whose name is the XHTML class attribute and whose value is the class name given at
	 * construction; buildCellHtml writes it on the wrapping element and on the overflow div.
	 */
	public static class ClassAttribute implements Attribute
	{
		private final static String	CLASS_ATTRIBUTE_NAME	= XhtmlAttribute.CLASS.toString();
		private String		className;
		
		public ClassAttribute( String className )
		{
			this.className	= className;
		}
		
		public final String getAttributeName()
		{
			return CLASS_ATTRIBUTE_NAME;
		}

		public String getAttributeValue()
		{
			return className;
		}
	}
	
	/**
	 * Collects CSS properties in a HashMap, so a repeated property name replaces the earlier value
	 * and output order is unspecified; for example ("width","20px") plus
	 * addProperty("color","red") yields "width : 20px;color : red;" in either order.
	 */
	public static class StyleAttribute implements Attribute
	{
		private final static String	STYLE_ATTRIBUTE_NAME	= XhtmlAttribute.STYLE.toString();
		private HashMap<String, String>		styles;
		
		public StyleAttribute( String aStyle, String aValue )
		{
			styles = new HashMap<String, String>();
			styles.put( aStyle, aValue );
		}
		
		public void addProperty( String name, String value )
		{
			styles.put( name, value );
		}
		
		public final String getAttributeName()
		{
			return STYLE_ATTRIBUTE_NAME;
		}

		public String getAttributeValue()
		{
			StringBuffer	retVal = new StringBuffer();

			// Every pair ends with a semicolon, which lets buildCellHtml append "overflow :
			// hidden;" directly to this value and still get well-formed CSS.
			for( String key : styles.keySet())
			{
				String value = styles.get(key);
				
				retVal.append(key+" : "+value+";");
			}
			return retVal.toString();
		}
	}
	
	/**
	 * A single name/value pair that buildCellHtml writes as one XML attribute on the cell's outer
	 * elements.
	 */
	public interface Attribute
	{
		String getAttributeName();
		String getAttributeValue();
	}
	
	/**
	 * Separator between multiple stored values of an enumeration cell; writeEnumerationCellHtml
	 * renders each piece in its own div.
	 */
	protected static final String	ENUMERATION_DELIMITER	= ",";
	
	/**
	 * Render any non-null <code>ViewPart</code> as an HTML table cell.
	 * @param viewPart a viewPart to render
	 * @param cellContents the contents of the cell produced from the viewPart, this
	 * 						may need multiple attribute values
	 * @param columnType a column type to render
	 * @param messageSource a message source for reading static messages
	 * @param conversionContext current user session conversion context (contains a locale and a 
	 * 							DRML-URI-to-XHTML-URI mapping for converting embedded objects)
	 * 
	 * @return The rendering of the <code>ViewPart</code>, or an empty string if rendering failed.
	 */
	public static final String render(ViewPart viewPart, CellContent cellContents, ColumnType columnType, 
										FestivalMessageSource messageSource, DrmlToXhtmlContext conversionContext,
										Attribute columnStyle, boolean packagePermitsEdit )
	{
		// Catches every exception, including the RuntimeException the eight-argument render uses
		// to wrap XMLStreamException, logs only its message and returns an empty string, so a
		// failing cell produces no markup instead of an error.
		try
		{
			return render(viewPart, cellContents, columnType, messageSource, conversionContext, columnStyle, packagePermitsEdit, XhtmlElement.TD);
		}
		catch( Exception e )
		{
			LogSystem.error( DefaultHTMLRenderer.class, "Error rendering ViewPart: {0}", new Object[] {e.getMessage()});
			return "";
		}
	}
	
	/**
	 * Unlike the seven-argument overload, failures propagate to the caller, with XML stream errors
	 * wrapped as RuntimeException; level starts at 1 and is only recomputed for the main column.
	 */
	public static final String render(ViewPart viewPart, CellContent cellContents, ColumnType columnType, 
			FestivalMessageSource messageSource, DrmlToXhtmlContext conversionContext,
			Attribute columnStyle, boolean packagePermitsEdit, XhtmlElement wrapIn)
	{
		final boolean		deleted	= viewPart.isDeleted();
		int					level	= 1;
		List<AttributeValue>	multipleAttributes	= cellContents.getAttributeValues();
		final boolean		isMainColumn	= columnType.isMainColumn();

		final String		paragraphNumber	= viewPart.getParagraphNumber();
		// A heading is a paragraph number whose last dash, if any, comes before its last dot; a
		// null number is never a heading.
		final boolean		containsHeading	= isHeadingNumber( paragraphNumber );

		// Set before buildCellHtml runs, so the context refers to this view part while its DRML
		// values are converted.
		conversionContext.setCurrentObject(viewPart.getObjectGuid());
		
		String cellValue;

		// With assertions disabled an empty value list yields an empty string, with no wrapping
		// element at all.
		if( multipleAttributes.size() == 0 )
		{
			assert false : "cell with no attribute values";
			cellValue	= ""; 
		}
		else
		{
			XhtmlConstants.CssClass	columnClass;
			
			// The main column is indented by paragraph depth, so "2.3.1" gives level 3 and the
			// third indent class; other columns are styled by their value type.
			if( isMainColumn )
			{
				level 			= getParagraphLevel( paragraphNumber );
				columnClass		= getIndentClass( level );
			}
			else
				columnClass		= getColumnClass( columnType.getType());
	
			try
			{
				cellValue =
					buildCellHtml(multipleAttributes, isMainColumn, columnClass, level, containsHeading, 
									paragraphNumber, deleted, messageSource, conversionContext, columnStyle, packagePermitsEdit, wrapIn, false);
				
			} catch (XMLStreamException e)
			{
				throw new RuntimeException(e);
			}
		}
		
		return cellValue;
	}
	
	/**
	 * For table cells the main column is taken to be the one holding multiple attributes, and
	 * there is no paragraph numbering; a null value list yields an empty string.
	 */
	public static String renderTableCell(TableCellContent cellContent, FestivalMessageSource messageSource, DrmlToXhtmlContext conversionContext,
			Attribute columnStyle, boolean packagePermitsEdit, XhtmlElement wrapIn)
	{
		boolean				isMainColumn	= cellContent.hasMultiAttributes();
		String				cellHtml;

		conversionContext.setCurrentObject(cellContent.getCellGuid());
		List<AttributeValue>	attrValues		= cellContent.getAttributeValues();
		
		if( attrValues == null )
			cellHtml = "";
		else if( attrValues.size() == 0 )
		{
			assert false : "cell with no attribute values";
			cellHtml = "";
		}
		else
		{
			// Main-column table cells get no CSS class; other cells take the class for the first
			// value's type.
			XhtmlConstants.CssClass	cellClass	= null;
			
			if( !isMainColumn )
			{
				ValueType	coldef	= attrValues.get(0).getType();
				cellClass 			= getColumnClass( coldef );
			}
			
			// Because containsHeading is false, buildCellHtml never takes its heading branch for
			// table cells, so level 0 and the null paragraph number are never used; isTable true
			// also suppresses every editor launcher.
			int 				level			= 0;
			boolean				containsHeading	= false;
			final boolean		deleted			= cellContent.isDeleted();
			String	 			paragraphNumber	= null;
			
			try
			{
				cellHtml =
					buildCellHtml(attrValues, isMainColumn, cellClass, level, containsHeading, 
									paragraphNumber, deleted, messageSource, conversionContext, columnStyle, packagePermitsEdit, wrapIn, true);
				
			} catch (Exception e)
			{
				// Catches every Exception, not only XML stream errors, and rethrows it unchecked,
				// so the caller sees failures from value conversion as well.
				throw new RuntimeException(e);
			}
		}
		
		return cellHtml;
	}

	/**
	 * Writes the wrapIn element carrying columnStyle, then a div with columnStyle plus overflow
	 * hidden, then a div with the cell's CSS classes, then one div per attribute value. Each
	 * per-value div carries an attributeDefinitionGuid attribute; the first value of a main-column
	 * heading is written as a heading and the rest by fundamental type.
	 */
	private static String buildCellHtml(List<AttributeValue> attributeValues, boolean isMainColumn, XhtmlConstants.CssClass cellClass, 
										int level, boolean containsHeading, String paragraphNumber, boolean deleted, 
										FestivalMessageSource messageSource,DrmlToXhtmlContext conversionContext,
										Attribute columnStyle, boolean packagePermitsEdit, XhtmlElement wrapIn, boolean isTable)
	throws FactoryConfigurationError, XMLStreamException
	{
		StringWriter		attrValCollector	= new StringWriter();
		XMLOutputFactory	outputFactory		= XMLOutputFactory.newInstance();
		XMLStreamWriter		cellWriter			= outputFactory.createXMLStreamWriter( attrValCollector );

		StringBuffer		cellClasses			= new StringBuffer();

		if( null != cellClass )
		{
			cellClasses.append( cellClass.toString() );
		}
		
		// Classes are space-separated, so a deleted non-main cell carries its column class
		// followed by the deleted class; a deleted main table cell carries only the deleted class.
		if( deleted )
		{
			if( cellClasses.length() > 0 )
				cellClasses.append( ' ' );
			cellClasses.append( XhtmlConstants.CssClass.DELETED.toString() );
		}
				
		boolean		first	= true;
		// nullGuid is always null, so each comparison against it below is a plain null check.
		final Guid		nullGuid = null;

		cellWriter.writeStartElement(wrapIn.toString());
		cellWriter.writeAttribute(columnStyle.getAttributeName(), columnStyle.getAttributeValue());
		
		cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
		// An element cannot carry two style attributes, so a style-type column attribute gets the
		// overflow rule appended to its own value; any other attribute is written as is, with a
		// separate style attribute.
		if( "style".equals( columnStyle.getAttributeName() ) )
			cellWriter.writeAttribute("style", columnStyle.getAttributeValue() + "overflow : hidden;");
		else
		{
			cellWriter.writeAttribute(columnStyle.getAttributeName(), columnStyle.getAttributeValue());
			cellWriter.writeAttribute("style", "overflow : hidden;");
		}

		cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());

		if( cellClasses.length() > 0 )
			cellWriter.writeAttribute( XhtmlConstants.XhtmlAttribute.CLASS.toString(),  cellClasses.toString());
		
		for (AttributeValue multipleValue : attributeValues)
		{
			boolean		isModifiable	= multipleValue.getUserPermissions().isModifiable();
			boolean		isReadable		= multipleValue.getUserPermissions().isReadable();

			Guid	attrDefGuid			= nullGuid;
			String 	attrDefGuidString	= "";
			// Only modifiable values expose their attribute definition guid; read-only values, or
			// modifiable ones with no definition, are written with attributeDefinitionGuid set to
			// an empty string.
			if( isModifiable )
			{
				attrDefGuid		= multipleValue.getAttributeDefinition();
				if( attrDefGuid != nullGuid )
					attrDefGuidString = attrDefGuid.getObjectId();
			}
			
			// Only the first value can become a heading, and only in a main column whose paragraph
			// number counts as a heading; later values always go through the typed branch.
			if( first && isMainColumn && containsHeading )
			{
				final CssClass   headingClass	= getHeadingClass(level);
			
				cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
				cellWriter.writeAttribute("attributeDefinitionGuid", attrDefGuidString);
				cellWriter.writeAttribute( XhtmlConstants.XhtmlAttribute.CLASS.toString(), headingClass.toString());
				
				// An editor launcher needs all four conditions: the package allows editing, the
				// value is modifiable, it has an attribute definition, and the cell is not a table
				// cell.
				if( packagePermitsEdit && isModifiable && attrDefGuid != nullGuid && ! isTable )
				{					
					int editorType = EditorTypes.mapValueTypeToEditorType(multipleValue.getType());
					
					// A value type mapped to -1 gets no launcher image; the heading div is still
					// written.
					if ( editorType != -1  )
					{
						cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
						cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), "editorLauncher");  
						cellWriter.writeAttribute("editorType", Integer.toString(editorType) );
						cellWriter.writeAttribute("focusable", "true");
						cellWriter.writeAttribute("title", messageSource.getMessage(DWAGlobalisationKey.MODULE_LAUNCH_TEXT_EDIT_TOOLTIP) );
						cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.ALT.toString(), messageSource.getMessage(DWAGlobalisationKey.MODULE_LAUNCH_TEXT_EDIT_TOOLTIP) );
						cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.SRC.toString(), "/dwa/festival/nav/images/transparent.gif" );
						cellWriter.writeEndElement();
					}
					
				}
				// The number is written in its own span followed by a space, so heading "2.1" with
				// text Scope renders as "2.1 " and then the converted heading value.
				if( paragraphNumber != null && paragraphNumber.length() > 0 )
				{
					cellWriter.writeStartElement( XhtmlConstants.XhtmlElement.SPAN.toString() );
					cellWriter.writeAttribute( XhtmlConstants.XhtmlAttribute.CLASS.toString(), XhtmlConstants.CssClass.HEADINGNUM.toString());
					cellWriter.writeCharacters( paragraphNumber );
					cellWriter.writeCharacters( " ");
					cellWriter.writeEndElement();
				}
				
				if(isReadable)
				{
					DrmlTransformations.transformValueToXhtmlStream( multipleValue.getValue(), cellWriter, conversionContext );
				}
				else
				{
					// A heading the user cannot read still shows its number, followed by the
					// localized read-locked heading message instead of the value.
					DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(messageSource.getMessage(StaticContent.READ_LOCKED_HEADING)), cellWriter, conversionContext );
				}

			}
			else
			{
				cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
				cellWriter.writeAttribute("attributeDefinitionGuid", attrDefGuidString);
				
				// Main-column values that are blank get no launcher, while values in other columns
				// are eligible whether blank or not; the remaining conditions match the heading
				// branch.
				if( ( (isMainColumn && !multipleValue.getValue().isConcreteValueBlank()) || ! isMainColumn) && packagePermitsEdit && isModifiable && attrDefGuid != nullGuid && ! isTable)
				{					
					int editorType = EditorTypes.mapValueTypeToEditorType(multipleValue.getType());
					
					if ( editorType != -1  )
					{
						cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
						cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), "editorLauncher");  
						cellWriter.writeAttribute("editorType", Integer.toString(editorType) );
						cellWriter.writeAttribute("focusable", "true");
						cellWriter.writeAttribute("title", messageSource.getMessage(DWAGlobalisationKey.MODULE_LAUNCH_TEXT_EDIT_TOOLTIP) );
						cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.ALT.toString(), messageSource.getMessage(DWAGlobalisationKey.MODULE_LAUNCH_TEXT_EDIT_TOOLTIP) );
						cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.SRC.toString(), "/dwa/festival/nav/images/transparent.gif" );
						cellWriter.writeEndElement();
					}
					
				}
				ValueType		valType	= multipleValue.getType();
	
				// Unreadable values are replaced by localized lock messages in every case, and
				// readable values are formatted according to their fundamental type.
				switch( valType.getFundamentalType() )
				{
				case ENUMERATION:
					if(isReadable)
					{
						writeEnumerationCellHtml( multipleValue.getValue(), cellWriter, valType );
					}
					else
					{
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(messageSource.getMessage(StaticContent.READ_LOCKED_DATA)), cellWriter, conversionContext );
					}
					break;
				case DATETIME:
				case DATE:
					if(isReadable)
					{
						writeDateTimeCellHtml( multipleValue.getValue(), cellWriter, valType, conversionContext  );
					}
					else
					{
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(messageSource.getMessage(StaticContent.READ_LOCKED_DATA)), cellWriter, conversionContext );
					}
					break;
				case DECIMAL:
					if(isReadable)
					{
						// A blank number skips formatting, because Double.parseDouble would throw
						// on an empty string; the number is formatted with the user session
						// locale, not the conversion context locale.
						String numberStr = DrmlTransformations.transformValueToPlainTextString(multipleValue.getValue());
						
						if(!"".equals(numberStr))
						{
							numberStr = DWAUtils.formatDecimalForDisplay(Double.parseDouble(numberStr),UserSession.getUserSessionContext().getLocale());
						}
						
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(numberStr), cellWriter, conversionContext  );
					}
					else
					{
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(messageSource.getMessage(StaticContent.READ_LOCKED_DATA)), cellWriter, conversionContext );
					}
					break;
				case INTEGER:
					if(isReadable)
					{
						// As for decimals, an empty string is passed through unformatted; a
						// non-empty value that is not an int makes Integer.parseInt throw, which
						// fails the whole cell.
						String numberStr = DrmlTransformations.transformValueToPlainTextString(multipleValue.getValue());
						
						if(!"".equals(numberStr))
						{
							numberStr = DWAUtils.formatIntegerForDisplay(Integer.parseInt(numberStr),UserSession.getUserSessionContext().getLocale());
						}
						
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(numberStr), cellWriter, conversionContext  );
					}
					else
					{
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(messageSource.getMessage(StaticContent.READ_LOCKED_DATA)), cellWriter, conversionContext );
					}
					break;
				// Any type without its own case is asserted against but, with assertions off,
				// falls through to the generic DRML rendering below.
				default:
					assert false : "missing case in switch: " + valType.getFundamentalType();
					// fall through to the generic rendering
				case OTHER:
					if(isReadable)
					{
						DrmlTransformations.transformValueToXhtmlStream( multipleValue.getValue(), cellWriter, conversionContext );
					}
					else
					{
						// Locked main-column text uses the text lock message; every other column
						// uses the data lock message.
						GlobalisationKey contentKey = isMainColumn ? StaticContent.READ_LOCKED_TEXT : StaticContent.READ_LOCKED_DATA;
						
						DrmlTransformations.transformValueToXhtmlStream( new DrmlValueImpl(messageSource.getMessage(contentKey)), cellWriter, conversionContext );
					}
					break;
				}
			}
			
			// Closes the per-value div opened in either the heading or the typed branch.
			cellWriter.writeEndElement(); // div
			first = false;
		}
		// These three closings must mirror the openings in reverse: class div, overflow div, then
		// the wrapIn element.
		cellWriter.writeEndElement(); // div
		cellWriter.writeEndElement(); // div
		cellWriter.writeEndElement();
		// Flushes before the StringWriter is read; otherwise buffered output could be missing from
		// the returned string.
		cellWriter.flush();
		cellWriter.close();
		
		return attrValCollector.toString();
	}
	
	/**
	 * A blank date writes nothing, leaving the value's div empty; otherwise the plain-text date is
	 * formatted with the conversion context's locale.
	 */
	private static void writeDateTimeCellHtml( DrmlValue drmlValue, XMLStreamWriter outputWriter, 
												ValueType valType, DrmlToXhtmlContext conversionContext ) throws XMLStreamException
	{
		assert valType.getFundamentalType() == ValueType.FundamentalType.DATETIME :
			"invalid column type for converting date-time";
		
		String dateStr = DrmlTransformations.transformValueToPlainTextString( drmlValue );
		
		if( dateStr == null || dateStr.length() == 0 )
			return;
		
		String formattedDate = DWAUtils.formatDateForDisplay( dateStr, conversionContext.getLocale() );
		outputWriter.writeCharacters( formattedDate );
	}


	/**
	 * Splits the stored text on commas and renders each trimmed piece in its own div, so "1, 3"
	 * becomes two divs; StringTokenizer skips empty pieces, so "1,,3" also gives two.
	 */
	private static void writeEnumerationCellHtml( DrmlValue drmlValue, XMLStreamWriter outputWriter, 
													ValueType valType ) throws XMLStreamException
	{
		assert valType.getFundamentalType() == ValueType.FundamentalType.ENUMERATION :
			"invalid column type for converting enumeration";
			
		String enumStr = DrmlTransformations.transformValueToPlainTextString( drmlValue );

		StringTokenizer		tokenizer	= new StringTokenizer( enumStr, ENUMERATION_DELIMITER );
		while( tokenizer.hasMoreTokens() )
		{
			String	numeric	= tokenizer.nextToken();
			
			outputWriter.writeStartElement( XhtmlConstants.XhtmlElement.DIV.toString() );
			writeEnumerationValueHtml( numeric.trim(), outputWriter, valType );
			outputWriter.writeEndElement();
		}
	}
			
	/**
	 * Integer.decode also accepts signs and hex forms such as "0x1F"; text that fails to decode is
	 * written unchanged.
	 */
	private static void writeEnumerationValueHtml( String numericStr, XMLStreamWriter outputWriter, 
													ValueType valType ) throws XMLStreamException
	{
		Integer numericValue;
		try
		{
			numericValue = Integer.decode( numericStr );
		}
		catch( NumberFormatException nfe )
		{
			// not a number, assume already a string
			outputWriter.writeCharacters( numericStr );
			return;
		}

		// For each enumeration constraint, the label for the number is written; a number with no
		// label writes the raw text and stops, and a type with no enumeration constraint writes
		// nothing.
		ValueTypeImpl.Constraint<?>[] constraints = valType.getConstraints();
		for( ValueTypeImpl.Constraint<?> constraint : constraints )
		{
			if( constraint instanceof ValueTypeImpl.EnumerationConstraint )
			{
				String enumValue = ((ValueTypeImpl.EnumerationConstraint)constraint).getEnumerationValues().get( numericValue );
				if( enumValue == null )
				{
					// numeric value not in the enumeration list
					outputWriter.writeCharacters( numericStr );
					return;
				}
				outputWriter.writeCharacters( enumValue );
			}
		}
	}

	/**
	 * Levels 1 to 5 map to matching heading classes; every other level, including 0 and 7, maps to
	 * the sixth heading class.
	 */
	private static XhtmlConstants.CssClass getHeadingClass( int level )
	{
		switch( level )
		{
			case 1:
				return XhtmlConstants.CssClass.HEADING1;
			case 2:
				return XhtmlConstants.CssClass.HEADING2;
			case 3:
				return XhtmlConstants.CssClass.HEADING3;
			case 4:
				return XhtmlConstants.CssClass.HEADING4;
			case 5:
				return XhtmlConstants.CssClass.HEADING5;
		}
		
		return XhtmlConstants.CssClass.HEADING6;
	}
	
	/**
	 * Levels 1 to 9 map to matching indent classes; deeper or other levels fall back to the tenth
	 * indent class.
	 */
	private static XhtmlConstants.CssClass getIndentClass( int level )
	{
		switch( level )
		{
			case 1:
				return XhtmlConstants.CssClass.INDENT1;
			case 2:
				return XhtmlConstants.CssClass.INDENT2;
			case 3:
				return XhtmlConstants.CssClass.INDENT3;
			case 4:
				return XhtmlConstants.CssClass.INDENT4;
			case 5:
				return XhtmlConstants.CssClass.INDENT5;
			case 6:
				return XhtmlConstants.CssClass.INDENT6;
			case 7:
				return XhtmlConstants.CssClass.INDENT7;
			case 8:
				return XhtmlConstants.CssClass.INDENT8;
			case 9:
				return XhtmlConstants.CssClass.INDENT9;
		}
		
		return XhtmlConstants.CssClass.INDENT10;
	}
	
	/**
	 * Enumeration, date-time, decimal and integer get their own column classes; every other type,
	 * including DATE, ends with the general column class.
	 */
	private static XhtmlConstants.CssClass getColumnClass( ValueType valueType )
	{
		ValueType.FundamentalType		fundamentalType			= valueType.getFundamentalType();
				
		switch( fundamentalType )
		{
		case ENUMERATION:
			return XhtmlConstants.CssClass.COLUMNENUMERATION;
		case DATETIME:
			return XhtmlConstants.CssClass.COLUMNDATE;
		case DECIMAL:
			return XhtmlConstants.CssClass.COLUMNDECIMAL;
		case INTEGER:
			return XhtmlConstants.CssClass.COLUMNINTEGER;
		case OTHER:
			break;
		default:
			assert false : "unimplemented case in switch for fundamentalType: " + fundamentalType;
		}
		
		return XhtmlConstants.CssClass.COLUMNGENERAL;
	}

	/**
	 * "3.2" is a heading (dot at 1, no dash at -1); "3.2-1" is not, since the dash at 3 follows
	 * the dot at 1; "3-1" is not either (dot -1 < dash 1).
	 */
	private static boolean isHeadingNumber( String paragraphNumber )
	{
		if( paragraphNumber == null )
			return false;
		
		final int lastDotPosition = paragraphNumber.lastIndexOf( '.' );
	
		final int lastDashPosition = paragraphNumber.lastIndexOf( '-' );
		
		if( lastDotPosition < lastDashPosition )
			return false;
	
		return true;
	}
	
	/**
	 * Depth is one plus the number of dots, so "4.2.7" gives 3 and "3.2-1" gives 2; dashes do not
	 * count, and a null number gives 1.
	 */
	private static int getParagraphLevel( String paragraphNumber )
	{
		if( paragraphNumber == null )
			return 1;
		
		int			depth	= 1;
		for( int i = 0; i < paragraphNumber.length(); i++ )
			if( paragraphNumber.charAt( i ) == '.' )
				depth++;
				
		return depth;
	}
}
