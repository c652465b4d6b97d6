/*
 * Captures a Throwable when it is constructed into final fields that Gson serializes for the
 * collector. The id, time, thread name, class, message, trimmed frames, handled flag and custom
 * info never change after construction.
 */
package com.briraren.apm.android.harvest.bean;

import com.briraren.apm.android.config.AgentConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One crash or reported error, as sent to the collector.
 */
public class Crash {
    private final String id;
    private final long timestamp;
    private final String threadName;
    private final String exceptionName;
    private final String message;
    private final List<String> stackTrace = new ArrayList<>();
    private final boolean handled;
    private final String customInfo;

    /**
     * Keeps at most AgentConfig's max crash trace count frames when that is above 0.
     */
    public Crash(String threadName, Throwable throwable, boolean handled) {
        // A random UUID, so two crashes in the same millisecond still get separate ids, which
        // CrashReporter uses as the store key.
        this.id = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
        this.threadName = threadName;
        this.exceptionName = throwable.getClass().getName();
        this.message = throwable.getMessage();
        this.handled = handled;
        this.customInfo = AgentConfig.getInstance().getCustomInfo();
        int limit = AgentConfig.getInstance().getMaxCrashTraceCount();
        // Only the throwable's own frames are kept; its causes are not walked.
        for (StackTraceElement frame : throwable.getStackTrace()) {
            // For example, a limit of 10 with 40 frames adds frames 0 to 9 and stops at size 10.
            if (limit > 0 && stackTrace.size() >= limit) {
                break;
            }
            stackTrace.add(frame.toString());
        }
    }

    public String getId() {
        return id;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
