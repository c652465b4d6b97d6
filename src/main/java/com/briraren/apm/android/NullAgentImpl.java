/*
 * Stands in for the agent while monitoring is off, so callers can keep calling AgentContract
 * methods. Lifecycle calls do nothing, text getters return empty strings, number getters 0, and
 * the encoder and environment getters null, so callers must null-check those results.
 */
package com.briraren.apm.android;

import com.briraren.apm.android.harvest.bean.AnrEnvironment;
import com.briraren.apm.android.harvest.bean.EnvironmentInformation;
import com.briraren.apm.android.util.Encoder;

/**
 * The agent while monitoring is off: does nothing and answers empty values.
 */
public class NullAgentImpl implements AgentContract {
    /**
     * The class has no state, so one shared instance is enough, though the public constructor
     * still allows more.
     */
    public static final NullAgentImpl INSTANCE = new NullAgentImpl();

    public NullAgentImpl() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void disable() {
    }

    @Override
    public boolean isDisabled() {
        // False, so isDisabled alone cannot tell this agent from an enabled one.
        return false;
    }

    @Override
    public String getDefaultToken() {
        return "";
    }

    @Override
    public String getActiveNetworkCarrier() {
        return "";
    }

    @Override
    public String getActiveNetworkWanType() {
        return "";
    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public String getCrossProcessId() {
        return "";
    }

    @Override
    public String getIsp() {
        return "";
    }

    @Override
    public Encoder getEncoder() {
        // Null rather than an encoder; code that encodes through the agent has to check for this
        // first.
        return null;
    }

    @Override
    public EnvironmentInformation getEnvironmentInformation() {
        return null;
    }

    @Override
    public int getStackTraceLimit() {
        return 0;
    }

    @Override
    public int getResponseBodyLimit() {
        return 0;
    }

    @Override
    public AnrEnvironment getAnrEnvironment(int cpuUsageBefore, int cpuUsageAfter, String reason) {
        return null;
    }

    @Override
    public int getBattery() {
        return 0;
    }
}
