package com.torlavex.festival.generalservices;

import com.torlavex.festival.generalservices.logging.LogContext;

/**
 * \addtogroup GeneralServices
 *
 * <h1>PublicContextHolder</h1>
 * Holds the log context of the request the current thread is serving; clear() must be called when the request ends.
 */
public final class PublicContextHolder {

    /**
     * One value per thread. Without clear(), a pooled thread carries one request's context into
     * the next.
     */
    private static final ThreadLocal<LogContext> logContext = new ThreadLocal<LogContext>();

    private PublicContextHolder() {
    }

    public static void setLogContext(LogContext context) {
        logContext.set(context);
    }

    public static LogContext getLogContext() {
        return logContext.get();
    }

    public static void clear() {
        logContext.remove();
    }
}
