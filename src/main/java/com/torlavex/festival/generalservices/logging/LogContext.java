package com.torlavex.festival.generalservices.logging;

/**
 * \addtogroup GeneralServices
 *
 * <h1>LogContext</h1>
 * Identifies the client log and the session a thread is working for, so their log lines can be told apart; a
 * context may also ask for a more detailed level than the loggers are set to.
 */
public class LogContext {

    public enum Level {
        DEBUG, INFO
    }

    private final String logId;
    private final String sessionId;
    private final Level level;

    public LogContext(String logId, String sessionId) {
        // A null level asks for nothing beyond the loggers' own levels.
        this(logId, sessionId, null);
    }

    public LogContext(String logId, String sessionId, Level level) {
        this.logId = logId;
        this.sessionId = sessionId;
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // For example "[log7/s42]". LogSystem puts this in front of each message.
        return "[" + logId + "/" + sessionId + "]";
    }
}
