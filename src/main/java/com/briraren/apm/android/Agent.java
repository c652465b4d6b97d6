/*
 * Static facade that forwards agent calls to a swappable AgentContract implementation, starting
 * with the shared NullAgentImpl until setImpl installs another. Every delegating method fetches
 * the current implementation through getImpl, so a replacement takes effect on the next call.
 * Device and application information are kept separately in plain static fields that callers set
 * and read directly, independent of the implementation.
 */
package com.briraren.apm.android;

import com.briraren.apm.android.harvest.bean.AnrEnvironment;
import com.briraren.apm.android.harvest.bean.ApplicationInformation;
import com.briraren.apm.android.harvest.bean.DeviceInformation;
import com.briraren.apm.android.harvest.bean.EnvironmentInformation;
import com.briraren.apm.android.util.Encoder;

public class Agent {
    // SDK 版本号
    public static final String VERSION = "1.2.2";

    /**
     * Shared default used at class load and whenever setImpl receives null, so impl is never null.
     */
    private static final AgentContract NULL_AGENT_IMPL = new NullAgentImpl();
    /**
     * Guards both reads and writes of impl so a thread sees the implementation most recently set.
     */
    private static Object implLock = new Object();
    private static AgentContract impl;
    // 设备信息
    private static DeviceInformation deviceInformation = null;
    // APP信息
    private static ApplicationInformation applicationInformation = null;

    static {
        impl = NULL_AGENT_IMPL;
    }

    /**
     * Passing null resets to the no-op default instead of storing null, which lets every
     * forwarding method call getImpl() without a null check.
     */
    public static void setImpl(AgentContract agentImpl) {
        synchronized (implLock) {
            if (agentImpl == null) {
                impl = NULL_AGENT_IMPL;
            } else {
                impl = agentImpl;
            }
        }
    }

    public static AgentContract getImpl() {
        AgentContract current;
        // The reference is taken under the lock but used outside it, so the implementation may be
        // replaced right after this returns.
        synchronized (implLock) {
            current = impl;
        }

        return current;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getCrossProcessId() {
        return getImpl().getCrossProcessId();
    }

    public static int getStackTraceLimit() {
        return getImpl().getStackTraceLimit();
    }

    public static int getResponseBodyLimit() {
        return getImpl().getResponseBodyLimit();
    }

    public static String getActiveNetworkCarrier() {
        return getImpl().getActiveNetworkCarrier();
    }

    public static String getActiveNetworkWanType() {
        return getImpl().getActiveNetworkWanType();
    }

    public static void start() {
        getImpl().start();
    }

    public static void stop() {
        getImpl().stop();
    }

    public static void disable() {
        getImpl().disable();
    }

    public static boolean isDisabled() {
        return getImpl().isDisabled();
    }

    public static String getDefaultToken() {
        return getImpl().getDefaultToken();
    }

    public static Encoder getEncoder() {
        return getImpl().getEncoder();
    }

    /**
     * Unsynchronized and unrelated to impl; returns null until setDeviceInformation is called.
     */
    public static DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public static void setDeviceInformation(DeviceInformation deviceInformation) {
        Agent.deviceInformation = deviceInformation;
    }

    public static ApplicationInformation getApplicationInformation() {
        return applicationInformation;
    }

    public static void setApplicationInformation(ApplicationInformation applicationInformation) {
        Agent.applicationInformation = applicationInformation;
    }

    public static EnvironmentInformation getEnvironmentInformation() {
        return getImpl().getEnvironmentInformation();
    }

    /**
     * Arguments are passed through unchanged to the implementation's getAnrEnvironment.
     */
    public static AnrEnvironment getAnrEnvironment(int cpuUsageBefore, int cpuUsageAfter, String reason) {
        return getImpl().getAnrEnvironment(cpuUsageBefore, cpuUsageAfter, reason);
    }

    /**
     * Location, IP, ISP and battery values all come from whichever implementation is current at
     * the time of the call.
     */
    public static String getLocation() {
        return getImpl().getLocation();
    }

    public static String getIp() {
        return getImpl().getIp();
    }

    public static String getIsp() {
        return getImpl().getIsp();
    }

    public static int getBattery() {
        return getImpl().getBattery();
    }
}
