package com.torlavex.dwa.web.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.BaseView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * View for rendering the localisation resources into JSON format
 * so javascript can access the localisation data.
 * It assumes that it will be given a Map in the data model containing
 * a String to String mapping for id -> value.
 * <p>Concrete subclasses MUST be annotated as @ThreadSafe.
 * Since this class is immutable this implies they must be immutable
 * so they can be annotated with @Immutable as well
 * {@see "Java Concurrency in Practice"}.
 *
 */
@ThreadSafe
@Immutable
public class ResourceBundleView extends BaseView {
    
	  /**
	   * Matches the encoding used by the JSON views so localised text is sent the same way.
	   */
	  private static final String RESPONSE_ENCODING = "UTF-8";
	  
    /**
     * See {@link BaseView#BaseView(MessageSource)}
     */
    public ResourceBundleView(MessageSource messageSource) {
        super(messageSource);
    }


    /**
     * renderMergedOutputModel() method
     * 
     * @param modelMap 
     * @param request 
     * @param response
     * @throws Exception
     */
    @Override
    public void renderMergedOutputModel(Map modelMap, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

      // Set before the first getWriter call so non-ASCII resource values are encoded as UTF-8.
      response.setCharacterEncoding(RESPONSE_ENCODING);
      
      // The object literal is wrapped in parentheses so the client can evaluate the body directly
      // as an expression.
      response.getWriter().print("({");
        @SuppressWarnings("unchecked")
		Map<String,String> resourceBundle = (Map<String, String>) modelMap.get("RESOURCE_BUNDLE_DATA");
        Iterator<String> resourceKeys = resourceBundle.keySet().iterator();
        while (resourceKeys.hasNext()) {
            String resourceKey = resourceKeys.next();
            // Keys and values are both escaped by JSONWriter, so keys are written as quoted
            // strings, not bare identifiers.
            response.getWriter().print(JSONWriter.escape(resourceKey));
            response.getWriter().print(":");
            response.getWriter().print(JSONWriter.escape(resourceBundle.get(resourceKey)));
            // A comma goes only between entries, so an empty map gives "({})" and no trailing
            // comma is written.
            if (resourceKeys.hasNext()) {
                response.getWriter().print(",");
            }
        }
        response.getWriter().print("})");
        // Flushed so the whole object reaches the client even though this view writes without a
        // JSONWriter.
        response.getWriter().flush();
    }
}
