package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * <p>
 * This class provides the JSON view for displaying addressing info.
 * </p>
 */
@Immutable
@ThreadSafe
public class AddressView extends JSONView
	implements WebConstants.AddressViewDefinition
{
	//
	// PUBLIC CONSTRUCTORS
	//
	
	/**
	 * <p>
	 * This constructor creates a view that will allow the Spring MVC framework to
	 * render a valid JSON address.  For example, the JSON may look something like the following:
	 * <pre>
{ "objGuid" : "objGuid1234", "docGuid" : "docGuid1234" }
	 * </pre>
	 * </p>
	 * <p>
	 * Data in this view is provided via the model using the following keys:
	 * <ul>
	 * <li><tt>GUID</tt>: The <tt>Guid</tt> address</li>
	 * <li><tt>URN</tt>: The <tt>Urn</tt> address</li>
	 * <li><tt>ADDRESS</tt>: An object so we can tell what kind of address is being used</li>
	 * </ul>
	 * Each key maps onto an appropriate value.  An example is once again helpful:
	 * <pre>
Map map = new HashMap
{{
   put("GUID", new Guid("guid1234"));
}};
	 * </pre>
	 * </p>
	 * @param messageSource The Spring-provided message source for i18n.
	 * @param viewMode The view mode to use when rendering this JSON.
	 */
	public AddressView (MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}
	
	//
	// OVERRIDDEN METHODS
	//

	@Override
	protected void renderMergedOutputModel (JSONWriter jsonWriter,
											Map modelMap,
											HttpServletRequest request,
											HttpServletResponse response)
		throws Exception
	{
		// All three keys are read up front; only one of them ends up in the output, chosen by the
		// precedence below.
		Object guid = modelMap.get("GUID");
		Object urn = modelMap.get("URN");
		Object address = modelMap.get("ADDRESS");

		jsonWriter
			.object()
			; // End object()

		// Precedence is GUID, then URN, then ADDRESS; a model holding several keys emits only the
		// first one found, so the output always has at most one address form.
		if (null != guid)
		{
			jsonWriter
				.key("guid")
					.value(((Guid) guid).toString())
				; // End key(), value()
		}
		else if (null != urn)
		{
			jsonWriter
				.key("urn")
					.value(((Urn) urn).toUrnString())
				; // End key(), value()
		}
		else if (address instanceof ObjectAddress)
		{
			// ObjectAddress is tested before DocumentAddress, so an address that satisfies both
			// checks is written with both objGuid and docGuid rather than docGuid alone.
			jsonWriter
				.key("objGuid")
					.value(((ObjectAddress) address).getObjectGuid().toString())
				.key("docGuid")
					.value(((ObjectAddress) address).getDocumentGuid().toString())
				; // End key(), value()
		}
		else if (address instanceof DocumentAddress)
		{
			jsonWriter
				.key("docGuid")
					.value(((DocumentAddress) address).getDocumentGuid().toString())
				; // End key(), value()
		}

		// If none of the keys yields an address, the body stays empty and the result is the object
		// {}.
		jsonWriter
			.endObject()
			; // End endObject()
		
		return;
	} // End renderMergedOutputModel()

} // End class AddressView
