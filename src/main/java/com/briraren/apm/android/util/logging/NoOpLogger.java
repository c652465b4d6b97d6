/*
 * Every Logger method has an empty body, even setLogLevel. Installing it through
 * LoggerFactory.setLogger hides all output from the shared logger.
 */
package com.briraren.apm.android.util.logging;

/**
 * Drops every message; used when logging is disabled.
 */
public class NoOpLogger implements Logger {
    @Override
    public void error(String message) {
    }

    @Override
    public void error(String message, Throwable cause) {
    }

    @Override
    public void warning(String message) {
    }

    @Override
    public void info(String message) {
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void verbose(String message) {
    }

    @Override
    public void setLogLevel(int level) {
    }
}
