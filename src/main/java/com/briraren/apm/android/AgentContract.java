package com.briraren.apm.android;

import com.briraren.apm.android.harvest.bean.AnrEnvironment;
import com.briraren.apm.android.harvest.bean.EnvironmentInformation;
import com.briraren.apm.android.util.Encoder;

/**
 * Contract for the agent implementation: its lifecycle, app and device identity, and reporting
 * settings.
 */
public interface AgentContract {
    void init();

    void start();

    void shutdown();

    boolean isApmEnabled();

    String getAppVersion();

    String getAppName();

    String getPackageName();

    String getDeviceId();

    String getModel();

    String getAppToken();

    String getChannel();

    Encoder getProcessState();

    EnvironmentInformation getSessionSettings();

    int getReportPeriod();

    int getSlowLoadingCycleTime();

    AnrEnvironment createNetworkRecord(int id, int connectTime, String domainName);

    int getDataReportSampleRate();

}
