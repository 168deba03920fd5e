/*
 * Reports a failed attempt to lock a document for editing as one JSON object. The object holds
 * success "false" and the lock data from LOCK_STATUS, which is written together with the
 * LOCK_CANNOT_LOCK_FOR_EDIT key and this view's message source.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.ui.mvc.view.EditViewHelper;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class EditLockFailedView extends JSONView
{
	public EditLockFailedView(
			final MessageSource messageSource,
			final JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
    protected void renderMergedOutputModel(
        final JSONWriter jsonWriter, 
        final Map modelMap,
        final HttpServletRequest request, 
        final HttpServletResponse response) throws Exception
    {
		final LockStatus lockStatus = (LockStatus) modelMap.get("LOCK_STATUS");
		
		jsonWriter.object();

		// This operation has failed; report that to the client
		jsonWriter.keyValue( "success", "false" );
		
		// Unlike the plain lock rendering, this overload is given a message key and the message
		// source.
		EditViewHelper.renderLockAsJson( lockStatus, jsonWriter, 
			DWAGlobalisationKey.LOCK_CANNOT_LOCK_FOR_EDIT, getMessageSource() );
		
		jsonWriter.endObject();
    }

}
