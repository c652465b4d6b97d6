package com.briraren.apm.android.util.logging;

/**
 * The agent's log sink. Levels follow android.util.Log: 2 verbose, 3 debug, 4 info, 5 warning,
 * 6 error.
 */
public interface Logger {
    void error(String message);

    void error(String message, Throwable cause);

    void warning(String message);

    void info(String message);

    void debug(String message);

    void verbose(String message);

    /**
     * Messages below this level are dropped.
     */
    void setLogLevel(int level);
}
