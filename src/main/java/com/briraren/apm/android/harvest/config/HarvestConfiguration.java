/*
 * A plain target for Gson: each field name is the exact JSON key it reads, so renaming a field
 * changes the key. There are only getters, so values arrive only through deserialization; keys
 * missing from the JSON leave fields at false or 0. Each field matches a setter in AgentConfig,
 * such as data_report_period and setDataReportPeriod.
 */
package com.briraren.apm.android.harvest.config;

/**
 * The collector's configuration, read by Gson from the fields' snake_case names.
 */
public class HarvestConfiguration {
    private boolean apm_switch;
    private int data_report_period;
    private boolean webview_collect;
    private boolean crash_collect;
    private boolean anr_collect;
    private boolean http_response_complete_collect;
    private boolean slow_operate_collect;
    private boolean slow_loading_sampler;
    private int max_anr_trace_count;
    private int max_crash_trace_count;
    /**
     * These two match AgentConfig's slow loading cycle time and threshold, despite the different
     * names.
     */
    private int slow_loading_collect_cycletime;
    private int slow_loading_collect_threshold;

    public boolean isApm_switch() {
        return apm_switch;
    }

    public int getData_report_period() {
        return data_report_period;
    }

    public boolean isWebview_collect() {
        return webview_collect;
    }

    public boolean isCrash_collect() {
        return crash_collect;
    }

    public boolean isAnr_collect() {
        return anr_collect;
    }

    public boolean isHttp_response_complete_collect() {
        return http_response_complete_collect;
    }

    public boolean isSlow_operate_collect() {
        return slow_operate_collect;
    }

    public boolean isSlow_loading_sampler() {
        return slow_loading_sampler;
    }

    public int getMax_anr_trace_count() {
        return max_anr_trace_count;
    }

    public int getMax_crash_trace_count() {
        return max_crash_trace_count;
    }

    public int getSlow_loading_collect_cycletime() {
        return slow_loading_collect_cycletime;
    }

    public int getSlow_loading_collect_threshold() {
        return slow_loading_collect_threshold;
    }
}
