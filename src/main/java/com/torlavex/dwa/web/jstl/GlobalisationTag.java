/*
 * JSP tag that prints a localised message when the tag starts. It finds the Spring web application
 * context, takes the bean named "messageSource" as a FestivalMessageSource and resolves the key,
 * using the configured locale when one was set. It then writes the result to the page output. The
 * container must set the key, and optionally the locale, through the setters before doStartTag
 * runs.
 */
package com.torlavex.dwa.web.jstl;

import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationKey;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class GlobalisationTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    private GlobalisationKey key;
    private Locale locale;

    /**
     * Writes the localised message for the key, falling back to the key itself if writing fails.
     */
    @SuppressWarnings("resource")
    @Override
    public int doStartTag() {
        ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(pageContext
                .getServletContext());
        FestivalMessageSource messageSource = (FestivalMessageSource) appContext.getBean("messageSource");

        String message;
        // The locale is optional; when it is null, the one-argument lookup is used instead.
        if (locale != null) {
            message = messageSource.getMessage(key, locale);
        }
        else {
            message = messageSource.getMessage(key);
        }
        JspWriter out = pageContext.getOut();

        try {
            out.print(message);
        }
        catch (IOException e) {
            // If printing the message fails, the raw key is printed instead. A second failure is
            // only written to standard error, so no IOException leaves the tag.
            try {
                out.print(key);
                e.printStackTrace();
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        // The tag body is still evaluated and written out after the message.
        return EVAL_BODY_INCLUDE;
    }

    public void setKey(GlobalisationKey key) {
        this.key = key;
    }

    /**
     * Optional.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
