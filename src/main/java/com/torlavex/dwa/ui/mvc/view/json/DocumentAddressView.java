/*
 * Writes a document address as a JSON object. The document's object id goes under documentGuid
 * and, when the address names a view, that view's object id goes under viewGuid.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * View renders element of DocumentAddresses in JSON format.
 * 
 * 
 */
@Immutable
@ThreadSafe
public class DocumentAddressView extends JSONView implements WebConstants.DocumentAddressViewDefinition 
{
	public DocumentAddressView( MessageSource messageSource, JSONWriter.Mode viewMode ) 
	{
		super( messageSource, viewMode );
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception 
	{
        // DOCUMENT_ADDRESS and its document guid must be present; only the view guid is optional.
        DocumentAddress documentAddress = ( DocumentAddress ) model.get( "DOCUMENT_ADDRESS" );

		jsonWriter.object();
		jsonWriter.key( "documentGuid" );
		jsonWriter.value( documentAddress.getDocumentGuid().getObjectId() );
		Guid viewGuid = documentAddress.getViewGuid();
		// With no view guid the key is left out entirely rather than written as null, so a
		// document-only address renders with the single key documentGuid.
		if( viewGuid != null ) 
		{
		    jsonWriter.key( "viewGuid" );
		    jsonWriter.value( viewGuid.getObjectId() );
		}
		jsonWriter.endObject();
	}

}
