package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.ui.mvc.view.editors.EditorTypes;
import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.widget.AttributeSorter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * <p>
 * This class is responsible for displaying information about a module or object
 * in the attributes panel.  It renders using the JSON format.
 * Information displayed includes user attributes, system attributes, the pseudo-attribute
 * "URL" and, where present, baseline information.
 * </p>
 */
@Immutable
@ThreadSafe
public class AttributesView extends DWAJSONView
	implements WebConstants.AttributesViewDefinition
{
	//
	// PUBLIC CONSTRUCTORS
	//
	
	/**
	 * <p>
	 * This constructor creates the view object used to render the attributes panel.
	 * Consult the class JavaDoc for more details on what this object will do.
	 * </p>
	 * <p>
	 * Data in this view is provided via the model using the following keys and values:
	 * <ul>
	 * <li><tt>ATTRIBUTE_VALUE_LIST</tt>: An <tt>AttributeValueList</tt> object.</li>
	 * <li><tt>DECORATED_NODE_GUID</tt>: The <tt>UndecoratedGuid</tt> corresponding to the ID of the node being displayed.</li>
	 * <li><tt>OVERALL_EDIT_FLAG</tt>: A <tt>Boolean</tt> indicating whether the node as a whole is editable.</li>
	 * <li><tt>BASELINE_METADATA</tt>: The <tt>BaselineMetadata</tt> object corresponding to a single version of an object
	 * when sync points or closed baselines exist.</li>
	 * <li><tt>NODE_URL</tt>: A pseudoattribute that lists the default URL for the node.</li>
	 * </ul>    
	 * </p>
	 *
	 * @param messageSource This is a Spring-injected object used for i18n.
	 * @param viewMode The view mode to use when rendering this JSON.
	 */

	public AttributesView (MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource,viewMode);
	}
	
	//
	// OVERRIDDEN METHODS
	//

	/**
	 * <p>
	 * This method renders the view using the response; the rendering will use JSON to represent
	 * attribute information kept in a model.
	 * The root object holds the key <tt>objectId</tt> and the key <tt>Attributes</tt>.
	 * </p>
	 * @param jsonWriter The writer used to render the JSON.
	 * @param model A map containing the information necessary to render the view.
	 * See the constructor JavaDoc for information about what this parameter
	 * should look like.
	 * @param request The HTTP servlet request object.
	 * @param response The HTTP servlet response object.
	 */
	@Override
	protected void renderMergedOutputModel (	JSONWriter jsonWriter,
												Map model,
												HttpServletRequest request,
												HttpServletResponse response)
		throws Exception
	{				
		
		
		// This cast fails if the key is missing or holds another type; the value is then
		// dereferenced unconditionally below, so DECORATED_NODE_GUID must always be present.
		WebArgumentHandler.UndecoratedGuid undecoratedGuid = (WebArgumentHandler.UndecoratedGuid) model.get("DECORATED_NODE_GUID");
		// This may be null; it is later unboxed into a primitive boolean, which would throw when
		// attributes are written.
		Boolean overAllEditFlag = (Boolean) model.get("OVERALL_EDIT_FLAG");
		BaselineMetadata baselineMetaData = (BaselineMetadata)model.get("BASELINE_METADATA");
		AttributeValueList attributeValueList = (AttributeValueList) model.get("ATTRIBUTE_VALUE_LIST");
		/************************
		 * This ensures a rendering of drml in its simplest form
		 *************************/
		DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
																	  UserSession.getUserSessionContext().getLocale());
		String nodeUrl = (String)model.get("NODE_URL");
		// The key objectId carries the original form of the guid, while the undecorated guid is
		// what is passed on for the database root check.
		jsonWriter
			.object()
			.key("objectId")
			.value(undecoratedGuid.original);
		if (attributeValueList != null)
		{
			writeAttributesByGroup( attributeValueList,
					 	jsonWriter,
					 	conversionContext,
					 	baselineMetaData,			           
					 	overAllEditFlag,
					 	undecoratedGuid.guid,
					 	nodeUrl );	
		}
		else
		{
			// With no attribute list, an empty Attributes object is still written so the client
			// always finds the key.
			jsonWriter
			.key("Attributes")
			.object()
			.endObject();
		}		
		jsonWriter.endObject(); // End root object
	} // End renderMergedOutputModel()
	
	private void writeAttributesByGroup(
			AttributeValueList i_attributeValues,
			JSONWriter i_writer, 			
			DrmlToXhtmlContext i_conversionContext, 
			BaselineMetadata i_baselineMetaData, 
			Boolean i_overAllEditFlag, 
			Guid i_nodeGuid, 
			String i_nodeUrl) throws Exception
	{
		// group attributes by System and User Attributes
		AttributeSorter sorter = new AttributeSorter(i_conversionContext.getLocale(), i_attributeValues.isDeleted());
		// The sorter splits the values into user and system groups; the deleted flag of the list
		// is handed to it along with the locale.
		sorter.addAll(i_attributeValues.getValues());
		
		// start writing attributes in groups
		i_writer.key("Attributes").object();
		
		
		// - write user attributes first
		i_writer
			.key(getMessageSource().getMessage(DWAGlobalisationKey.USER_ATTRIBUTES_GROUP_LABEL))
			.object()
			.key("values").array();
		
		// The user group honours the node edit flag, so its values may be editable.
		writeJsonAttributes(sorter.getUserAttributeValues(), 
				i_writer, 
				i_conversionContext, 
				i_overAllEditFlag);
		
		i_writer.endArray()
		.endObject();// end array "Values", end object for section
		
		
		// - write system attributes section
		i_writer
			.key(getMessageSource().getMessage(DWAGlobalisationKey.SYSTEM_ATTRIBUTES_GROUP_LABEL))
			.object()
			.key("values").array(); 
		
		// System attributes are always written as read-only, whatever the node edit flag says.
		writeJsonAttributes(sorter.getSystemAttributeValues(), 
				i_writer, 
				i_conversionContext, 
				false);
		
		// - special case for URL; add the URL pseudo-attribute
		if(!GuidFactory.getGuidTypeHelper(i_nodeGuid).isGuidADatabaseRoot(i_nodeGuid)
				&& !"".equals(i_nodeUrl ))
		{
			i_writer
			.object()
			    .key("attributeId")
			        .value("URL")
			    .key("type")
			        .value("H")
			    .key("value")
			        .value(i_nodeUrl)
			.endObject();
		}
		
		i_writer.endArray()
		.endObject();// end array "Values", end object for section
		
		
		// The baseline group is optional and, when present, follows the system group.
		if( null != i_baselineMetaData )
		{
			//write the baseline information
			writeBaselineInformation(i_baselineMetaData,
					i_writer, 
					i_conversionContext);
		}
		
		i_writer.endObject();// end object "Attributes"
	}
	
	/**
	 * <p>
	 * This method writes the information about a baseline into a
	 * <tt>JSONWriter</tt>.
	 * </p>
	 * @param i_baselineMetaData Baseline information. 
	 * @param i_writer The writer object used to write the attribute information.
	 * @param i_conversionContext The conversion context whose locale is used to format the creation date.
	 */
	
	private void writeBaselineInformation(BaselineMetadata i_baselineMetaData,
			JSONWriter i_writer,
			DrmlToXhtmlContext i_conversionContext)throws Exception 
	{
		// write the group name and flag non-editable
		i_writer.key(
				getMessageSource().getMessage(DWAGlobalisationKey.BASELINE_INFO_ATTRIBUTES_GROUP_LABEL))
				.object()
				.key("editable").value(false)
				.key("values").array();
		
		// write values
		i_writer.object().key("attributeId").value("Name")
				.key("type").value("S")
				.key("value").value(i_baselineMetaData.getName())
				.endObject()
				.object().key("attributeId").value("Description").key("type").value("S")
				.key("value")
				.value(DrmlTransformations.transformValueToPlainTextString(i_baselineMetaData.getDescription()))
				.endObject()
				.object()
				.key("attributeId").value("Created By")
				.key("type").value("S")
				.key("value").value(i_baselineMetaData.getCreatedBy())
				.endObject()
				.object()
				.key("attributeId").value("Created On")
				.key("type").value("S")
				.key("value")
				.value(DWAUtils.formatDateForDisplay(i_baselineMetaData.getCreatedOn(), i_conversionContext.getLocale()))
				.endObject();
		
		// close group and close attribute block
		i_writer.endArray()
				.endObject();
	}

	/**
	 * The boolean parameter unboxes the caller's Boolean, so a null edit flag throws here.
	 */
	private void writeJsonAttributes(Collection<AttributeValue> i_displayValues, 
			JSONWriter i_writer, 
			DrmlToXhtmlContext i_conversionContext,
			boolean i_overAllEditFlag
			) throws Exception
	{
		for( AttributeValue attributeVal : i_displayValues )
		{
			String name = attributeVal.getDisplayName();
			// One leading underscore is removed for display, e.g. "_Owner" becomes "Owner"; an
			// empty name is left as it is.
			if( name.length() > 0 
					&& name.charAt(0) == '_' )
			{
				// this is an internal name denoted by leading _
				name = name.substring(1);
			}

			i_writer.
				object()
					.key("attributeId").value(name)
					;// end key value()
			// editable is set to read only if the current user's permission does not permit this
			// attribute on this specific attribute.  This allows the display editors to reflect 
			// this.
			// this is in addition to the overall edit flag returned that dictates if the whole
			// node is editable
			boolean editable = i_overAllEditFlag && attributeVal.getUserPermissions().isModifiable();
			
			i_writer.key("editable").value(editable);

			// The editable key must be written before this call, because it writes the type and
			// value keys into the same open object.
			writeUapTypedValue(i_writer, attributeVal, i_conversionContext, editable);
				
			i_writer.endObject();
		} // end For Loop for Attribute value
	}

	/**
	 * <p>
	 * This method performs the work of writing an attribute value based on its UAP type into a
	 * <tt>JSONWriter</tt>.
	 * </p>
	 * @param i_writer The writer object used to write the attribute information.
	 * @param i_attrVal The attribute value object being tested.
	 * @param i_conversionContext The conversion context including the locale used to adjust
	 * date values.
	 * @param i_editable Boolean to indicate whether the attribute is editable or not
	 */
	private void writeUapTypedValue(JSONWriter i_writer,
			AttributeValue i_attrVal,
			DrmlToXhtmlContext i_conversionContext, 
			boolean i_editable) throws JSONException, XMLStreamException
	{
		//check the permissions on the attribute 
		if( !i_attrVal.getUserPermissions().isReadable() )
		{
			// permissions check - the user is not allowed to read so do not add a real value
			i_writer
					.key("type")
						.value("S")
					.key("value")
				;
			// An unreadable value is replaced by a localised locked message with type S, so no
			// real data leaves the server.
			String plainValue = getMessageSource()
					.getMessage(DrmlValueImpl.StaticContent.READ_LOCKED_DATA);
			
			i_writer.value(plainValue);
		}
		else
		{
			
			// permissions check - the user is allowed to read so add a real value
			ValueType type = i_attrVal.getType();
			
			if (i_editable)
			{
				int editorType = EditorTypes.mapValueTypeToEditorType(type);
				// A result of -1 means there is no editor for this type; the editor keys are then
				// left out even though the attribute is editable.
				if (editorType != -1)
				{
					i_writer.key("editorType")
					.value(Integer.toString(editorType));
					i_writer.key("attributeGuid")
					.value(i_attrVal.getAttributeDefinition().toString());
				}
			}
			
			// The type key is opened here and each case below must supply its value; a fundamental
			// type with no case leaves the key without a value.
			i_writer.key("type");
			
			// the current user has readable and maybe editable permission
			switch (type.getFundamentalType())
			{
				
				case STRING:
				case TEXT:
				case USERNAME:
				case OTHER:
					
					i_writer.value("S");
					i_writer.key("value");
					String plainValue = DrmlTransformations.transformValueToPlainTextString(i_attrVal.getValue());
					i_writer.value(plainValue);
					break;
					
				case INTEGER:
					String integerStr = 
						DrmlTransformations
							.transformValueToPlainTextString( 
									i_attrVal.getValue() );
					
					// An empty value is passed through as "". Any other text must parse as an int,
					// or a NumberFormatException aborts rendering.
					if( !"".equals(integerStr))
					{
						integerStr = 
							DWAUtils.
								formatDecimalForDisplay( 
										Integer.parseInt(integerStr),
										UserSession.getUserSessionContext().getLocale() );
					}
					
					i_writer
						.value("S"); // display the integer as a string
					i_writer
					.key("value")
						.value(integerStr);
					break;
					
				case DECIMAL:
					String decimalStr = 
						DrmlTransformations
							.transformValueToPlainTextString( 
									i_attrVal.getValue() );
					
					// As with integers, an empty value is kept as "". Any other text must parse as
					// a double, then it is formatted for the user's locale.
					if( !"".equals(decimalStr) )
					{
						decimalStr = 
							DWAUtils.
								formatDecimalForDisplay( 
										Double.parseDouble(decimalStr),
										UserSession.getUserSessionContext().getLocale() );
					}
					i_writer
						.value("S"); // display the decimal as a string
					i_writer
					.key("value")
						.value(decimalStr);
					break;
					
				case DATE:
				case DATETIME:
					i_writer
						.value("S"); // display the date as string
					i_writer
					.key("value");
					String plainValue2 = DrmlTransformations.transformValueToPlainTextString(i_attrVal.getValue());
					String localisedDate = 
						DWAUtils.formatDateForDisplay(
								plainValue2,
								i_conversionContext.getLocale() );
					i_writer.value(localisedDate);
					break;
					
				case ENUMERATION:
					ValueTypeImpl.EnumerationConstraint enumConstraint = 
							(ValueTypeImpl.EnumerationConstraint) type.getConstraints()[0];
					if(enumConstraint.isMultiValue())
					{
						i_writer.value("L")
						.key("value")
						.array();
						// multiple values
						String enumValue = 
								DrmlTransformations
									.transformValueToPlainTextString( 
											i_attrVal.getValue() );
						// A multi-value string is split on commas and each part trimmed, e.g. "a,
						// b" becomes ["a","b"]; a value that itself contains a comma is split as
						// well.
						for( StringTokenizer strTok = new StringTokenizer( enumValue, ",") ; 
							 strTok.hasMoreTokens();
							)
						{
							String singleVal = strTok.nextToken().trim();
							i_writer.value(singleVal);
						}
						i_writer.endArray();
					}
					else
					{
						i_writer.value("E");
						i_writer.key("value");
						// single values
						String enumValue = 
								DrmlTransformations
									.transformValueToPlainTextString( 
											i_attrVal.getValue() );
						i_writer.value(enumValue);
					}
					//add the domain
					i_writer.key("domain").array();
					
					// The domain lists every enumeration constraint, each entry written with its
					// label and its integer key as a string.
					ValueTypeImpl.Constraint<?>[] constraints = type.getConstraints();
					for (ValueTypeImpl.Constraint<?> constraint:constraints)
					{
						if (constraint instanceof ValueTypeImpl.EnumerationConstraint)
						{
							Map<Integer,String> enumValues = 
								((ValueTypeImpl.EnumerationConstraint)constraint).getEnumerationValues();
							for (Map.Entry<Integer,String> entry:enumValues.entrySet())
							{
								i_writer
								.object()
									.key("label").value(entry.getValue())
									.key("value").value(entry.getKey().toString())
								.endObject();
								
							}
						}
					}
					i_writer.endArray();
					
					break;
					
				
			}
		}
	}
}
