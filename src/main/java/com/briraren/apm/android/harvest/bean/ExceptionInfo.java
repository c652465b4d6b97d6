package com.briraren.apm.android.harvest.bean;

import com.briraren.apm.android.harvest.type.HarvestableArray;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

/**
 * A caught exception the agent reports in the next harvest.
 */
public class ExceptionInfo extends HarvestableArray {
    private final Exception exception;
    private final long timestamp = System.currentTimeMillis();
    private String type;

    public ExceptionInfo(Exception exception) {
        this.exception = exception;
    }

    public StackTraceElement[] getStackTrace() {
        return exception.getStackTrace();
    }

    /**
     * The class of the top stack frame.
     */
    public String getClassName() {
        return exception.getStackTrace()[0].getClassName();
    }

    /**
     * The method of the top stack frame.
     */
    public String getMethodName() {
        return exception.getStackTrace()[0].getMethodName();
    }

    public String getExceptionName() {
        return exception.getClass().getName();
    }

    public String getMessage() {
        return exception.getMessage();
    }

    void setType(String type) {
        this.type = type;
    }

    /**
     * Type, exception name, message, top frame's class and method, time, then every frame.
     */
    @Override
    public JsonArray asJsonArray() {
        JsonArray array = new JsonArray();
        array.add(optional(type));
        array.add(optional(getExceptionName()));
        array.add(optional(getMessage()));
        array.add(optional(getClassName()));
        array.add(optional(getMethodName()));
        array.add(new JsonPrimitive(timestamp));
        JsonArray frames = new JsonArray();
        for (StackTraceElement frame : getStackTrace()) {
            frames.add(frame.toString());
        }
        array.add(frames);
        return array;
    }
}
