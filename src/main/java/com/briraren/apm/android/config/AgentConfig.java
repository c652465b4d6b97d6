/*
 * Holds one process-wide set of agent settings in an eagerly made singleton. Every field is
 * volatile, so a value set on one thread is seen by getters on any other, but a group of settings
 * is not updated as a unit. Fields with no initializer start at Java's zero values: false, 0 or
 * null.
 */
package com.briraren.apm.android.config;

/**
 * The agent's settings: those the app gives through BrirarenAPM's builder and those the
 * collector's configuration sets.
 */
public class AgentConfig {
    /**
     * Made when the class loads, so getInstance needs no locking.
     */
    private static final AgentConfig INSTANCE = new AgentConfig();

    /**
     * Returned by AndroidAgentImpl.getDefaultToken; null until a setter runs.
     */
    private volatile String token;
    private volatile String collectorAddress;
    private volatile String applicationVersion;
    private volatile boolean nativeHookEnabled;
    private volatile boolean nativeTcpInfoSample;
    /**
     * The percent of harvests that send data: HarvestManager sends when a random draw from 0 to 99
     * is below this value. For example, 30 sends on draws 0 to 29, about three harvests in ten;
     * 100 always sends and 0 never does.
     */
    private volatile int dataReportSampleRate = 100;
    private volatile boolean nativeLogEnabled;
    /**
     * Copied into each AnrInfo and Crash when it is made, so a later change does not alter records
     * that already exist.
     */
    private volatile String customInfo;
    /**
     * HarvestManager reads this only when its scheduler starts, so a change takes effect after a
     * stop and a new start.
     */
    private volatile int dataReportPeriod = 60;
    private volatile boolean webviewCollect;
    /**
     * CrashReporter drops every crash while this is false, which is the starting value.
     */
    private volatile boolean crashCollect;
    /**
     * Read through isAnrReportEnabled, which AndroidAgentImpl checks only inside start.
     */
    private volatile boolean anrCollect;
    private volatile boolean httpResponseCollect;
    private volatile boolean slowOperateCollect;
    private volatile boolean slowLoadingSampler;
    /**
     * Starts at 0, which means no limit under the getter's rule.
     */
    private volatile int maxAnrTraceCount;
    /**
     * Starts at 0, so a crash keeps all its frames until a limit is set.
     */
    private volatile int maxCrashTraceCount;
    private volatile int slowLoadingCycleTime;
    private volatile int slowLoadingThreshold;
    private volatile boolean apmSwitch;
    private volatile boolean networkHookEnabled;
    private volatile boolean launchTracingEnabled;

    public static AgentConfig getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCollectorAddress() {
        return collectorAddress;
    }

    public void setCollectorAddress(String collectorAddress) {
        this.collectorAddress = collectorAddress;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public boolean isNativeHookEnabled() {
        return nativeHookEnabled;
    }

    public void setNativeHookEnabled(boolean nativeHookEnabled) {
        this.nativeHookEnabled = nativeHookEnabled;
    }

    public boolean isNativeTcpInfoSample() {
        return nativeTcpInfoSample;
    }

    public void setNativeTcpInfoSample(boolean nativeTcpInfoSample) {
        this.nativeTcpInfoSample = nativeTcpInfoSample;
    }

    public int getDataReportSampleRate() {
        return dataReportSampleRate;
    }

    public void setDataReportSampleRate(int dataReportSampleRate) {
        this.dataReportSampleRate = dataReportSampleRate;
    }

    public boolean isNativeLogEnabled() {
        return nativeLogEnabled;
    }

    public void setNativeLogEnabled(boolean nativeLogEnabled) {
        this.nativeLogEnabled = nativeLogEnabled;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    /**
     * Seconds between two harvests.
     */
    public int getDataReportPeriod() {
        return dataReportPeriod;
    }

    public void setDataReportPeriod(int dataReportPeriod) {
        this.dataReportPeriod = dataReportPeriod;
    }

    public boolean isWebviewCollect() {
        return webviewCollect;
    }

    public void setWebviewCollect(boolean webviewCollect) {
        this.webviewCollect = webviewCollect;
    }

    public boolean isCrashCollect() {
        return crashCollect;
    }

    public void setCrashCollect(boolean crashCollect) {
        this.crashCollect = crashCollect;
    }

    public boolean isAnrReportEnabled() {
        return anrCollect;
    }

    public void setAnrCollect(boolean anrCollect) {
        this.anrCollect = anrCollect;
    }

    public void setHttpResponseCollect(boolean httpResponseCollect) {
        this.httpResponseCollect = httpResponseCollect;
    }

    public void setSlowOperateCollect(boolean slowOperateCollect) {
        this.slowOperateCollect = slowOperateCollect;
    }

    public void setSlowLoadingSampler(boolean slowLoadingSampler) {
        this.slowLoadingSampler = slowLoadingSampler;
    }

    /**
     * Frames kept per thread in an ANR report; 0 or less keeps all.
     */
    public int getMaxAnrTraceCount() {
        return maxAnrTraceCount;
    }

    public void setMaxAnrTraceCount(int maxAnrTraceCount) {
        this.maxAnrTraceCount = maxAnrTraceCount;
    }

    /**
     * Frames kept in a crash report; 0 or less keeps all.
     */
    public int getMaxCrashTraceCount() {
        return maxCrashTraceCount;
    }

    public void setMaxCrashTraceCount(int maxCrashTraceCount) {
        this.maxCrashTraceCount = maxCrashTraceCount;
    }

    public void setSlowLoadingCycleTime(int slowLoadingCycleTime) {
        this.slowLoadingCycleTime = slowLoadingCycleTime;
    }

    public void setSlowLoadingThreshold(int slowLoadingThreshold) {
        this.slowLoadingThreshold = slowLoadingThreshold;
    }

    public boolean isApmSwitch() {
        return apmSwitch;
    }

    public void setApmSwitch(boolean apmSwitch) {
        this.apmSwitch = apmSwitch;
    }

    /**
     * Nothing sets it, so the network hook stays off.
     */
    public boolean isNetworkHookEnabled() {
        return networkHookEnabled;
    }

    /**
     * Nothing sets it, so launch tracing stays off.
     */
    public boolean isLaunchTracingEnabled() {
        return launchTracingEnabled;
    }
}
