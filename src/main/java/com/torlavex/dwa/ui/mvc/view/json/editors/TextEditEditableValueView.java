package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.web.mvc.util.DrmlToEditableHtmlConverter;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Rendering the text edit editable value view.
 * <br /><br />
 * Renders an editable value for an attribute value.
 * The value is transformed from DrML to editable HTML.
 */
@Immutable
@ThreadSafe
public class TextEditEditableValueView 
    extends BaseEditableValueView {

    /**
     * Constructor.
     * @param messageSource used to get localized messages
     * @param viewMode how to render
     */
    public TextEditEditableValueView(
        MessageSource messageSource, final JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    /**
     * Render the rich editor for the attribute value.
     * @param json were to output the editable value
     * @param attributeValue containing the value of the attribute
     * @param request used for getting to the context path.
     * @throws Exception when rendering fails
     */
    @Override
    protected void renderEditableValue(
            final JSONWriter json, final AttributeValue attributeValue,
            final HttpServletRequest request
            )
            throws Exception {
        // The key must come before the object so the nested object becomes the value of
        // "editableValue"; every object opened here is closed before returning.
        json.key("editableValue");

        json.object();

        final String contextPath = request.getContextPath();
        // A new converter is built per call from this request's context path, so the view holds no
        // per-request state and can be shared across threads.
        final DrmlToEditableHtmlConverter transformHTML = new DrmlToEditableHtmlConverter(contextPath);
        // The stored DrML value is turned into editable HTML; the context path passed above lets
        // the converter build links relative to this web application.
        final String value = transformHTML.transform(attributeValue.getValue());

        json.keyValue("value", value);
        json.endObject();
    }
}
