/*
 * Template for attribute editor views. renderMergedOutputModel opens the outer object and writes
 * the lock data from LOCK_STATUS. It then writes an "attribute" object with the display name of
 * the EDITABLE_VALUE model entry, hands the still-open outer object to renderEditableValue, and
 * closes it afterwards.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.EditViewHelper;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public abstract class BaseEditableValueView 
	extends JSONView
{
	public BaseEditableValueView(
			final MessageSource messageSource,
			final JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}
	
	/**
	 * Subclass hook, called while the outer object is still open; it must write whole key/value
	 * pairs and close everything it opens, because the base class closes the outer object right
	 * after it returns.
	 */
	abstract void renderEditableValue( 
		JSONWriter jsonWriter, 
		AttributeValue editValue,
		HttpServletRequest request) throws Exception;

	@Override
	@SuppressWarnings("unchecked")
	protected void renderMergedOutputModel( 
			final JSONWriter jsonWriter, 
			final Map modelMap, 
			final HttpServletRequest request,
			final HttpServletResponse response) throws Exception 
	{
		final LockStatus lockStatus = (LockStatus) modelMap.get("LOCK_STATUS");
		
		jsonWriter.object();
		
		// Render the LockStatus data into the view
		EditViewHelper.renderLockAsJson(lockStatus, jsonWriter);
		
		// The editable value is read after the lock has been written, so lock keys always come
		// before the "attribute" key and the subclass output.
		final AttributeValue value = (AttributeValue) modelMap.get("EDITABLE_VALUE");
		
		jsonWriter.key("attribute");
		jsonWriter.object();
		
		jsonWriter.keyValue("name", value.getDisplayName());
		
		
		jsonWriter.endObject(); // end attribute object
		
		// Allow subclass impl of this method to render the
		// editable value inc. any restrictions or constraints on the value
		renderEditableValue(jsonWriter, value, request);
		
		jsonWriter.endObject();
	}

}
