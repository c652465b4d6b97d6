/*
 * Holds one ANR's fields for Gson to serialize whole into the JSON the collector receives; setters
 * fill it and toJsonString turns it into text. customInfo is taken from AgentConfig when the
 * object is made. formatStackTraces builds stack text from a map of threads to frames but does not
 * store it; the result has to be passed to setStackTrace.
 */
package com.briraren.apm.android.harvest.bean;

import com.briraren.apm.android.config.AgentConfig;
import com.google.gson.Gson;

import java.util.Map;

/**
 * One ANR, parsed from the system's report, as sent to the collector.
 */
public class AnrInfo {
    private long timestamp;
    private String className;
    private String reason;
    private String message;
    private String cause;
    private String stackTrace;
    private int cpuUsageBefore;
    private int cpuUsageAfter;
    private final String customInfo = AgentConfig.getInstance().getCustomInfo();

    /**
     * The timestamp as text.
     */
    public String getId() {
        // Two ANRs stamped in the same millisecond get the same id.
        return String.valueOf(timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setCpuUsageBefore(int cpuUsageBefore) {
        this.cpuUsageBefore = cpuUsageBefore;
    }

    public void setCpuUsageAfter(int cpuUsageAfter) {
        this.cpuUsageAfter = cpuUsageAfter;
    }

    /**
     * Each thread's name, then its frames one a line, at most AgentConfig's max ANR trace count
     * each when that is above 0.
     */
    public String formatStackTraces(Map<Thread, StackTraceElement[]> stackTraces) {
        int limit = AgentConfig.getInstance().getMaxAnrTraceCount();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            // A thread's name is written even when it has no frames; threads come in the map's
            // iteration order.
            text.append(entry.getKey().getName()).append('\n');
            StackTraceElement[] frames = entry.getValue();
            // For example, a limit of 20 with 35 frames writes 20 lines; a limit of 0 writes all
            // 35.
            int count = limit > 0 ? Math.min(limit, frames.length) : frames.length;
            for (int i = 0; i < count; i++) {
                text.append("\tat ").append(frames[i]).append('\n');
            }
        }
        return text.toString();
    }

    public String toJsonString() {
        // Gson writes every field, customInfo included, and by default leaves out those that are
        // null.
        return new Gson().toJson(this);
    }
}
