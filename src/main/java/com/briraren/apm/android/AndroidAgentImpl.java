/*
 * Runs the agent on a live device through the context held from construction. start launches an
 * ANR watchdog when ANR reporting is on and none is running, uploads cached ANRs at that moment,
 * then starts the harvest scheduler; stop undoes both. start and stop are synchronized, so the
 * watchdog field changes under one lock. Every other method answers a value a report needs by
 * asking DeviceInfo, IpLocator, AgentConfig or the Agent's device information at the time of the
 * call.
 */
package com.briraren.apm.android;

import android.content.Context;
import android.util.Base64;

import com.briraren.apm.android.anr.AnrReporter;
import com.briraren.apm.android.anr.AnrWatchDog;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.exception.ApmException;
import com.briraren.apm.android.harvest.HarvestManager;
import com.briraren.apm.android.harvest.bean.AnrEnvironment;
import com.briraren.apm.android.harvest.bean.DeviceInformation;
import com.briraren.apm.android.harvest.bean.EnvironmentInformation;
import com.briraren.apm.android.util.DeviceInfo;
import com.briraren.apm.android.util.Encoder;
import com.briraren.apm.android.util.IpLocator;

/**
 * The running agent on a device: starts ANR detection (when the collector's configuration has it
 * on) and the periodic harvest, and answers the device readings the reports need.
 */
public class AndroidAgentImpl implements AgentContract {
    /**
     * Most bytes of a response body that a report keeps.
     */
    private static final int RESPONSE_BODY_LIMIT = 2048;

    /**
     * Shared by all instances; NO_WRAP leaves out the line breaks Base64.DEFAULT would insert, so
     * the encoded text is a single line.
     */
    private static final Encoder BASE64_ENCODER = new Encoder() {
        @Override
        public String encode(byte[] bytes) {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
    };

    private final Context context;
    /**
     * Null when no watchdog is running; start checks this null so a second start does not launch a
     * second watchdog.
     */
    private AnrWatchDog anrWatchDog;
    /**
     * Volatile so isDisabled on any thread sees disable's write without taking the lock; nothing
     * here sets it back to false.
     */
    private volatile boolean disabled;

    /**
     * A null context fails here with ApmException rather than later inside a DeviceInfo call.
     */
    public AndroidAgentImpl(Context context) throws ApmException {
        if (context == null) {
            throw new ApmException("the context is null");
        }
        this.context = context;
    }

    @Override
    public synchronized void start() {
        // The watchdog part is skipped when ANR reporting is off at this moment or a watchdog
        // already exists; the harvest start below runs either way, and HarvestManager.start
        // returns early if its scheduler already exists.
        if (AgentConfig.getInstance().isAnrReportEnabled() && anrWatchDog == null) {
            anrWatchDog = new AnrWatchDog(context);
            anrWatchDog.start();
            // Cached ANRs go out only when a new watchdog is started.
            AnrReporter.uploadCachedAnrs();
        }
        HarvestManager.getInstance().start();
    }

    @Override
    public synchronized void stop() {
        if (anrWatchDog != null) {
            // Clearing the field after the interrupt lets a later start make a new watchdog.
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
        HarvestManager.getInstance().stop();
    }

    @Override
    public void disable() {
        // stop runs first, so isDisabled turns true only after ANR detection and harvesting have
        // been told to stop.
        stop();
        disabled = true;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String getDefaultToken() {
        return AgentConfig.getInstance().getToken();
    }

    @Override
    public String getActiveNetworkCarrier() {
        return DeviceInfo.getOperatorName(context);
    }

    @Override
    public String getActiveNetworkWanType() {
        return DeviceInfo.getNetworkType(context);
    }

    @Override
    public String getLocation() {
        return IpLocator.getLocation();
    }

    @Override
    public String getIp() {
        return IpLocator.getIp();
    }

    @Override
    public String getCrossProcessId() {
        DeviceInformation deviceInformation = Agent.getDeviceInformation();
        // Null while the Agent has no device information; otherwise the device id serves as the
        // cross-process id.
        return deviceInformation == null ? null : deviceInformation.getDeviceId();
    }

    @Override
    public String getIsp() {
        return IpLocator.getIsp();
    }

    @Override
    public Encoder getEncoder() {
        return BASE64_ENCODER;
    }

    @Override
    public EnvironmentInformation getEnvironmentInformation() {
        // A new snapshot on each call, so the values are those of the moment of the call.
        return new EnvironmentInformation(context);
    }

    @Override
    public int getStackTraceLimit() {
        return AgentConfig.getInstance().getMaxCrashTraceCount();
    }

    @Override
    public int getResponseBodyLimit() {
        return RESPONSE_BODY_LIMIT;
    }

    @Override
    public AnrEnvironment getAnrEnvironment(int cpuUsageBefore, int cpuUsageAfter, String reason) {
        // The same readings as getEnvironmentInformation plus the two CPU figures and the reason,
        // passed through unchanged.
        return new AnrEnvironment(context, cpuUsageBefore, cpuUsageAfter, reason);
    }

    @Override
    public int getBattery() {
        return DeviceInfo.getBatteryLevel(context);
    }
}
