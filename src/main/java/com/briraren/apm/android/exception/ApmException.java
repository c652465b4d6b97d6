package com.briraren.apm.android.exception;

/**
 * A failure to set the agent up.
 */
public class ApmException extends Exception {
    public ApmException(String message) {
        super(message);
    }
}
