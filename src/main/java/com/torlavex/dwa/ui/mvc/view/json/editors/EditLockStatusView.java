package com.torlavex.dwa.ui.mvc.view.json.editors;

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

/**
 * Serialises the LockStatus object in the models map
 * into the JSON stream.
 */
@Immutable
@ThreadSafe
public class EditLockStatusView extends JSONView 
{
    /**
     * Has no success flag; it only wraps the lock status in one object.
     */
    public EditLockStatusView(
        final MessageSource messageSource,
        JSONWriter.Mode viewMode) 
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
        // Extract the lock status from the models map
        final LockStatus lockStatus = (LockStatus) modelMap.get("LOCK_STATUS");
        // The lock fields are written directly into this top-level object by the helper.
        jsonWriter.object();
        
        // Render out the JSON object that describes the
        // locking status of this edit session.
        EditViewHelper.renderLockAsJson( lockStatus, jsonWriter );
        
        jsonWriter.endObject();
    }

}
