/*
 * Prefixes an activity name: "Main" gives trace id "Mobile/Activity/Name/Main" and display name
 * "Display Main"; a null name gives "...null".
 */
package com.briraren.apm.android.tracing;

/**
 * Names of activity traces.
 */
public class TraceMachine {
    private static final String ACTIVITY_TRACE_PREFIX = "Mobile/Activity/Name/";
    private static final String DISPLAY_PREFIX = "Display ";

    public static String formatTraceId(String name) {
        return ACTIVITY_TRACE_PREFIX + name;
    }

    public static String formatTraceDisplayName(String name) {
        return DISPLAY_PREFIX + name;
    }
}
