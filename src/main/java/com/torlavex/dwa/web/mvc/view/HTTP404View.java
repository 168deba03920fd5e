package com.torlavex.dwa.web.mvc.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * A sub-class of {@link BaseView} for outputting a 404 error view 
 * of the HTTP interface.
 * <p>Concrete subclasses MUST be annotated as @ThreadSafe.
 * Since this class is immutable this implies they must be immutable
 * so they can be annotated with @Immutable as well
 * {@see "Java Concurrency in Practice"}.
 *
 */
@ThreadSafe
@Immutable
public class HTTP404View extends BaseView {

    /**
     * {@inheritDoc}
     */
    public HTTP404View(MessageSource messageSource) {
        // The message source is held only to satisfy the base view; the 404 response uses none.
        super(messageSource);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected void renderMergedOutputModel(Map modelMap,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // Only the status is set and no body is written, so the container decides what the client
        // sees.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        // Flushing commits the response so the status is sent before anything else can change it.
        response.flushBuffer();
    }
}
