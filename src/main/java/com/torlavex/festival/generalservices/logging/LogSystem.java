/*
 * Wraps Commons Logging so each call names its class and checks the level before building a
 * message. Debug is on when the class's logger allows it or the thread's LogContext asks for
 * DEBUG; the message is then filled and prefixed with the context, and a trailing Throwable
 * becomes the logged cause.
 */
package com.torlavex.festival.generalservices.logging;

import com.torlavex.festival.generalservices.PublicContextHolder;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * \addtogroup GeneralServices
 *
 * <h1>LogSystem</h1>
 * Static logging facade: one logger per class, MessageFormat patterns ({0}, {1}...) filled only when the level is
 * enabled, and the thread's LogContext put in front of each message. A Throwable as the last argument is logged
 * with its stack trace.
 */
public final class LogSystem {

    private LogSystem() {
    }

    public static boolean isDebugEnabled(Class<?> source) {
        LogContext context = PublicContextHolder.getLogContext();
        // The context is read from the current thread, so one request can get debug output without
        // raising the level of the loggers.
        return LogFactory.getLog(source).isDebugEnabled()
            || (context != null && context.getLevel() == LogContext.Level.DEBUG);
    }

    public static void debug(Class<?> source, String pattern, Object... args) {
        if (isDebugEnabled(source)) {
            Log log = LogFactory.getLog(source);
            // When only the context asks for debug, the message goes out at info so that loggers
            // set to info still print it.
            if (log.isDebugEnabled()) {
                log.debug(format(pattern, args), cause(args));
            } else {
                log.info(format(pattern, args), cause(args));
            }
        }
    }

    public static void info(Class<?> source, String pattern, Object... args) {
        Log log = LogFactory.getLog(source);
        if (log.isInfoEnabled()) {
            log.info(format(pattern, args), cause(args));
        }
    }

    public static void warn(Class<?> source, String pattern, Object... args) {
        Log log = LogFactory.getLog(source);
        if (log.isWarnEnabled()) {
            log.warn(format(pattern, args), cause(args));
        }
    }

    public static void error(Class<?> source, String pattern, Object... args) {
        Log log = LogFactory.getLog(source);
        if (log.isErrorEnabled()) {
            log.error(format(pattern, args), cause(args));
        }
    }

    private static String format(String pattern, Object[] args) {
        String message;
        try {
            // A pattern MessageFormat rejects is logged as it stands rather than losing the
            // message.
            message = (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            message = pattern;
        }
        LogContext context = PublicContextHolder.getLogContext();
        return context == null ? message : context + " " + message;
    }

    private static Throwable cause(Object[] args) {
        // The Throwable is also one of the format arguments, so a pattern such as "Unreadable
        // reply dropped" that has no placeholder for it still logs its stack trace.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
