/*
 * Declares the agent's operations: lifecycle control (start, stop, disable and a disabled check),
 * lookups of the default token, network carrier and WAN type, location, IP, cross-process id and
 * ISP, plus the encoder, environment data, trace and body limits, ANR environment and battery
 * level.
 */
package com.briraren.apm.android;

import com.briraren.apm.android.harvest.bean.AnrEnvironment;
import com.briraren.apm.android.harvest.bean.EnvironmentInformation;
import com.briraren.apm.android.util.Encoder;

public interface AgentContract {
    void start();

    void stop();

    void disable();

    boolean isDisabled();

    String getDefaultToken();

    String getActiveNetworkCarrier();

    String getActiveNetworkWanType();

    String getLocation();

    String getIp();

    String getCrossProcessId();

    String getIsp();

    Encoder getEncoder();

    EnvironmentInformation getEnvironmentInformation();

    int getStackTraceLimit();

    int getResponseBodyLimit();

    AnrEnvironment getAnrEnvironment(int cpuUsageBefore, int cpuUsageAfter, String reason);

    int getBattery();

}
