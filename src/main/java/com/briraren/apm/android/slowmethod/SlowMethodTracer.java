package com.briraren.apm.android.slowmethod;

/**
 * Keeps the filters that name which methods the slow method tracing looks at.
 */
public class SlowMethodTracer {
    private static volatile String[] filters = new String[0];

    /**
     * Replaces the filters; null keeps none.
     */
    public static void setFilters(String... newFilters) {
        filters = newFilters == null ? new String[0] : newFilters.clone();
    }
}
