package com.briraren.apm.android.util.logging;

/**
 * Hands out one shared logger that forwards to the current sink, so a logger taken in a static
 * initializer follows every later setLogger call.
 */
public class LoggerFactory {
    private static volatile Logger current = new AndroidLogger();

    private static final Logger SHARED = new Logger() {
        @Override
        public void error(String message) {
            current.error(message);
        }

        @Override
        public void error(String message, Throwable cause) {
            current.error(message, cause);
        }

        @Override
        public void warning(String message) {
            current.warning(message);
        }

        @Override
        public void info(String message) {
            current.info(message);
        }

        @Override
        public void debug(String message) {
            current.debug(message);
        }

        @Override
        public void verbose(String message) {
            current.verbose(message);
        }

        @Override
        public void setLogLevel(int level) {
            current.setLogLevel(level);
        }
    };

    public static Logger getLogger() {
        return SHARED;
    }

    /**
     * A null logger is ignored.
     */
    public static void setLogger(Logger logger) {
        if (logger != null) {
            current = logger;
        }
    }
}
