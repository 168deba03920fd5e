package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Rendering the username edit editable value view.
 * <br /><br />
 * Renders an editable value for an attribute value.
 * The value is the attribute value as plain text.
 */
@Immutable
@ThreadSafe
public class UsernameEditEditableValueView
    extends BaseEditableValueView {

    /**
     * Constructor.
     * @param messageSource used to get localized messages
     * @param viewMode how to render
     */
    public UsernameEditEditableValueView(
        final MessageSource messageSource, final JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    /**
     * Render the editor for the attribute value.
     * @param json were to output the editable value
     * @param attributeValue containing the value of the attribute
     * @param request the current request (unused)
     * @throws Exception when rendering fails
     */
    @Override
    protected void renderEditableValue(
            final JSONWriter json, final AttributeValue attributeValue,
            final HttpServletRequest request
            )
            throws Exception {
        // The key must come before the object so the nested object becomes the value of
        // "editableValue", matching the shape the other editable value views write.
        json.key("editableValue");

        json.object();

        // Unlike the rich text editors, a username is edited as plain text, so the DrML value is
        // reduced to plain text and the request is not needed.
        final String value = DrmlTransformations.transformValueToPlainTextString(
                attributeValue.getValue());

        json.keyValue("value", value);
        json.endObject();
    }
}
