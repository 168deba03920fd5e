/*
 * Builds the JSON header for a document view from the request model: one object holding the module
 * name as documentName, the view's GUID, the unsupported-options flag and a "columns" array. The
 * view definition comes from VIEW_DEF, the name from MODULE_NAME and the flag from
 * UNSUPPORTED_VIEW_OPTIONS. The array starts with two fixed-width, untitled entries and then has
 * one entry per column of the definition, in the order getColumns() returns them.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ViewHeaderView extends JSONView implements WebConstants.ViewHeaderViewDefinition
{
    public ViewHeaderView(
	    final MessageSource messageSource,
	    final JSONWriter.Mode viewMode)
    {
        super(messageSource, viewMode);
    }

    /**
     * Width of the first of the two untitled leading columns; like every width here it is sent as
     * a string, so 16 goes out as "16".
     */
    private static final int LINKS_COL_WIDTH = 16;
    private static final int DISCUSS_COL_WIDTH = 16;
    
    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(
	    JSONWriter jsonWriter,
	    Map model,
	    HttpServletRequest request,
	    HttpServletResponse response) throws Exception
    {
	final DocumentViewDefinition viewDef = 
	    (DocumentViewDefinition) model.get("VIEW_DEF");
	final List<DocumentViewDefinition.Column> columns = viewDef.getColumns();
	
	final Guid viewGuid = viewDef.getViewGuid();
	
	final String viewGuidStr;
	// A view definition without a GUID still gets a viewGuid key, set to an empty string.
	if (viewGuid != null)
	{
	    viewGuidStr = viewGuid.toString();
	}
	else
	{
	    viewGuidStr = ""; //$NON-NLS-1$
	}
	
	jsonWriter.object();
	
	jsonWriter.keyValue("documentName", 
		(String)model.get("MODULE_NAME"));
	jsonWriter.keyValue("viewGuid", viewGuidStr);
	jsonWriter.keyValue("hasUnsupportedViewOptions", 
		(Boolean)model.get("UNSUPPORTED_VIEW_OPTIONS"));
	jsonWriter.key("columns");
	jsonWriter.array();
	
	// The two untitled entries always come first, so the client sees two more columns than the
	// definition has; for example, three defined columns produce five entries.
	jsonWriter.object();
	jsonWriter.keyValue("columnName", ""); //$NON-NLS-1$
	jsonWriter.keyValue("columnWidth", Integer.toString(LINKS_COL_WIDTH));
	jsonWriter.endObject();
	
	jsonWriter.object();
	jsonWriter.keyValue("columnName", ""); //$NON-NLS-1$
	jsonWriter.keyValue("columnWidth", Integer.toString(DISCUSS_COL_WIDTH));
	jsonWriter.endObject();
	
	for (final DocumentViewDefinition.Column col : columns)
	{
	    jsonWriter.object();
	    jsonWriter.keyValue("columnName", col.getTitle());
	    // The width is turned into a string so that it has the same JSON type as the two fixed
	    // entries above.
	    jsonWriter.keyValue("columnWidth", Integer.toString(col.getWidth()));
	    jsonWriter.endObject();
	}
	
	jsonWriter.endArray();
	
	jsonWriter.endObject();
	
    }
}
