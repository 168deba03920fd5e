package com.torlavex.dwa.web.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.BaseView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * An abstract base class for any views which will be outputting JSON data.
 * subclasses simply need to be configured (via Spring) with an appropriate
 * JSONWriter.Mode and implement the renderMergedOutputModel(JSONWriter, model, request, response)
 * method.
 * <p>Concrete subclasses MUST be annotated as @ThreadSafe.
 * Since this class is immutable this implies they must be immutable
 * so they can be annotated with @Immutable as well
 * {@see "Java Concurrency in Practice"}.
 * 
 */
@Immutable
@ThreadSafe
public abstract class JSONView extends BaseView {

    
    /**
     * Fixed per view instance by Spring configuration and shared by every request the view
     * renders.
     */
    private final JSONWriter.Mode viewMode;
    
    private static final String RESPONSE_ENCODING = "UTF-8";
    
    /**
     * Creates a view with the specified display mode.
     * @param messageSource The Spring message source for resolving resource bundles
     * @param mode The desired display mode for the JSON output.
     * @see JSONWriter.Mode
     */
    public JSONView(MessageSource messageSource, JSONWriter.Mode mode) {
        super(messageSource);
        viewMode = mode;
    }


    /**
     * getContentType()
     * 
     * @return the content type
     * @see org.springframework.web.servlet.view.AbstractView#getContentType()
     */
    public String getContentType() {
        // JSON is served with an HTML content type; changing it affects how every subclass's
        // output is handled by clients.
        return WebConstants.MimeType.TEXT_HTML.getIdentifier();
    }
    
    /**
     * Sub-classes override this method instead of equivalent
     * but fixes writer used for output to ensure proper escaping.
     * see AbstractView
     * @param output
     * @param modelMap
     * @param httpServletRequest
     * @param httpServletResponse
     * @throws Exception
     */
    protected abstract void renderMergedOutputModel(JSONWriter output, Map modelMap, HttpServletRequest httpServletRequest,
                             HttpServletResponse httpServletResponse) throws Exception;


    /**
     * renderMergedOutputModel() method of AbstractView
     * 
     * @param modelMap 
     * @param httpServletRequest 
     * @param httpServletResponse
     * @throws Exception 
     * @see AbstractView#renderMergedOutputModel(Map, HttpServletRequest, HttpServletResponse)
     */
    final public void renderMergedOutputModel(Map modelMap, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws Exception {
        // Must be set before getWriter is called, otherwise the writer is created with the
        // container's default encoding.
        httpServletResponse.setCharacterEncoding(RESPONSE_ENCODING);
        
        // Each request gets its own JSONWriter over the response writer, so the shared view holds
        // no per-request state.
        JSONWriter writer = new JSONWriter(viewMode, httpServletResponse.getWriter());
        renderMergedOutputModel(writer,modelMap,httpServletRequest,httpServletResponse);
        // Flushed here so subclasses need not flush and buffered output is not lost.
        writer.flush();
    }
    
}
