package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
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
 * This class is responsible for displaying the configuration properties as JSON.
 * The configuration, in turn, needs to be displayed so that the rendering
 * technologies on the browser side can be appropriately chosen.
 * </p>
 */
@Immutable
@ThreadSafe
public class ConfigurationView extends JSONView
	implements WebConstants.ConfigurationViewDefinition
{
	//
	// PUBLIC CONSTRUCTOR
	//
	
	/**
	 * <p>
	 * This is the only constructor for this view class.
	 * </p>
	 */
	public ConfigurationView (MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}
	
	//
	// OVERRIDDEN METHODS
	//

	/**
	 * <p>
	 * This overrides the abstract method in the superclass to display configuration information as
	 * a set of key-value pairs.
	 * The key <tt>CONFIGURATION</tt> is used to obtain the map of configuration properties as a <tt>Map</tt>
	 * with keys of type <tt>String</tt> and values of type <tt>String</tt>.
	 * </p>
	 * @param jsonWriter This parameter is provided by the Spring MVC framework for the rendering object.
	 * @param modelMap This parameter contains the configuration information to be displayed.
	 * Specifically, the configuration should appear as a map bound to the key <tt>CONFIGURATION</tt>. 
	 * @param httpReq This parameter refers to the <tt>HttpServletRequest</tt> object used to commence rendering.
	 * @param httpResp This parameter refers to the <tt>HttpServletResponse</tt> object used to commence rendering.
	 */
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter,
			Map modelMap, HttpServletRequest httpReq,
			HttpServletResponse httpResp) throws Exception
	{
		// CONFIGURATION must be present; a null map throws in the loop below.
		@SuppressWarnings("unchecked")
		Map<String, String> configuration = (Map<String, String> ) modelMap.get("CONFIGURATION");
		
		jsonWriter
			.object()
			; // End object() 
		
		// The keys come out in the map's own iteration order, and each entry becomes one top-level
		// JSON member with a string value.
		for (String configurationKey : configuration.keySet())
		{
			jsonWriter
				.key(configurationKey)
					.value(configuration.get(configurationKey))
				; // End key(), value()
		}
		
		jsonWriter
			.endObject()
			; // End endObject()
		
		return;
	} // End renderMergedOutputModel()
}
