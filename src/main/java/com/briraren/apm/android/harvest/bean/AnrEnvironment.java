package com.briraren.apm.android.harvest.bean;

import android.content.Context;

/**
 * The device's state around an ANR, with the cpu usage before and after it and its reason.
 */
public class AnrEnvironment extends EnvironmentInformation {
    private final int cpuUsageBefore;
    private final int cpuUsageAfter;
    private final String reason;

    public AnrEnvironment(Context context, int cpuUsageBefore, int cpuUsageAfter, String reason) {
        super(context);
        this.cpuUsageBefore = cpuUsageBefore;
        this.cpuUsageAfter = cpuUsageAfter;
        this.reason = reason;
    }
}
