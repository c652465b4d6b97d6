/*
 * Singleton entry point for the monitoring agent. The chained with* calls store settings in
 * AgentConfig, DeviceInfo, SlowMethodTracer or instance fields, and should be made before start().
 * start() reads the logging fields, checks the process, token and started state, then builds
 * device and application information and schedules ApmSwitchTask on one thread. That task queries
 * the collector and posts OPEN_APM or SHUTDOWN_APM to apmSwitchHandler, whose thread calls
 * startApm or shutdown. startApm installs hooks, sets the agent implementation, starts it when the
 * app is in the foreground and launches StartDataTask. shutdown stops the agent and puts
 * NullAgentImpl back.
 */
package com.briraren.apm.android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.briraren.apm.android.background.ApplicationStateMonitor;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.crash.CrashReporter;
import com.briraren.apm.android.exception.ApmException;
import com.briraren.apm.android.harvest.bean.ApplicationInformation;
import com.briraren.apm.android.harvest.bean.Crash;
import com.briraren.apm.android.harvest.bean.DeviceInformation;
import com.briraren.apm.android.harvest.config.HarvestConfiguration;
import com.briraren.apm.android.launch.LaunchTracer;
import com.briraren.apm.android.network.NetworkHookInstaller;
import com.briraren.apm.android.network.nativehook.HookManager;
import com.briraren.apm.android.slowmethod.SlowMethodTracer;
import com.briraren.apm.android.util.DeviceInfo;
import com.briraren.apm.android.util.HarmonyThreadFactory;
import com.briraren.apm.android.util.device.HuaweiDeviceChecker;
import com.briraren.apm.android.util.logging.AndroidLogger;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;
import com.briraren.apm.android.util.logging.NoOpLogger;
import com.google.gson.Gson;
import com.sun.istack.internal.NotNull;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BrirarenAPM {
    static final Logger LOG = LoggerFactory.getLogger();
    private static final HookManager HOOK_MANAGER = HookManager.getInstance();
    static final AgentConfig AGENT_CONFIG = AgentConfig.getInstance();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile BrirarenAPM instance = null;
    /**
     * Set to true only by startApm, and only when the app is in the foreground. Cleared by
     * shutdown. start() refuses to continue while it is true.
     */
    private static boolean started = false;
    /**
     * Always an Application or an application context, so this static field never keeps an
     * Activity alive.
     */
    private static Context context;
    private static String channel;
    /**
     * Read only in start(), so withLoggingEnabled and withLogLevel have no effect once start() has
     * run.
     */
    private boolean loggingEnabled = true;
    private int logLevel = Log.DEBUG;

    /**
     * A Handler built with no Looper argument binds to the current thread's Looper. getInstance
     * must therefore first run on a thread that has one, or construction fails.
     */
    final Handler apmSwitchHandler = new ApmSwitchHandler(this);
    private Runnable apmSwitchRunnable = new ApmSwitchTask(this);
    private ScheduledExecutorService switchExecutor;
    /**
     * These codes are the only values that ApmSwitchTask sends and ApmSwitchHandler acts on.
     */
    static final int OPEN_APM = 0x01;
    static final int SHUTDOWN_APM = 0x02;

    /**
     * A null context throws. Any other context is reduced to its application context before it is
     * stored in the static field.
     */
    private BrirarenAPM(Context context) {
        if (context == null) {
            throw new RuntimeException("the context is null");
        }

        if (context instanceof Application) {
            BrirarenAPM.context = context;
        } else {
            BrirarenAPM.context = context.getApplicationContext();
        }
    }

    /**
     * Only the first call creates the instance. Later calls return it and ignore their context
     * argument.
     */
    public static BrirarenAPM getInstance(Context context) {
        if (instance == null) {
            synchronized (BrirarenAPM.class) {
                if (instance == null) {
                    instance = new BrirarenAPM(context);
                }
            }
        }
        return instance;
    }

    public BrirarenAPM withToken(String token) {
        AGENT_CONFIG.setToken(token);
        return this;
    }

    public BrirarenAPM usingCollectorAddress(String collectorAddress) {
        AGENT_CONFIG.setCollectorAddress(collectorAddress);
        return this;
    }

    public BrirarenAPM withLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    public BrirarenAPM withLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public BrirarenAPM withChannel(String channel) {
        BrirarenAPM.channel = channel;
        return this;
    }

    /**
     * A null or empty version is logged but still stored. Because initApplicationInformation tests
     * it with TextUtils.isEmpty, it then falls back to the manifest versionName.
     */
    public BrirarenAPM withApplicationVersion(String version) {
        if (version == null || "".equals(version)) {
            LOG.error("withApplicationVersion can not be null or empty string.");
        }
        AGENT_CONFIG.setApplicationVersion(version);
        return this;
    }

    public BrirarenAPM withSlowMethodFilter(String... filters) {
        SlowMethodTracer.setFilters(filters);
        return this;
    }

    public BrirarenAPM withNativeHook(boolean nativeHookEnabled) {
        AGENT_CONFIG.setNativeHookEnabled(nativeHookEnabled);
        return this;
    }

    public BrirarenAPM withNativeTcpInfoSample(boolean enabled) {
        AGENT_CONFIG.setNativeTcpInfoSample(enabled);
        return this;
    }

    /**
     * Values outside 0 to 100 are logged and dropped, and the previous rate is kept. For example,
     * 150 leaves the rate unchanged, while 0 and 100 are both accepted.
     */
    public BrirarenAPM withDataReportSampleRate(int value) {
        if (value < 0 || value > 100) {
            LOG.error("the value of rate must between 0 and 100.");
        } else {
            AGENT_CONFIG.setDataReportSampleRate(value);
        }
        return this;
    }

    /**
     * A null or empty id is ignored, so a device id already set stays in place.
     */
    public BrirarenAPM withDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceInfo.setImei(deviceId);
        }
        return this;
    }

    public BrirarenAPM withModel(String model) {
        DeviceInfo.setModel(model);
        return this;
    }

    public BrirarenAPM withNativeLogEnabled(boolean enabled) {
        AGENT_CONFIG.setNativeLogEnabled(enabled);
        return this;
    }

    /**
     * Each failed check returns quietly after logging, except the non-main-process check, which
     * logs nothing. Calling start() does not start the agent itself: that happens later, on the
     * handler thread, once the collector turns the switch on.
     */
    public void start() {
        if (!isInstrumented()) {
            LOG.error("Failed to detect BrirarenAPM instrumentation. Something likely went wrong during your build process and you should contact support@vendor.example.");
            return;
        }

        // Logging is set up before the remaining checks, so their error messages follow the chosen
        // logger and level.
        LoggerFactory.setLogger((loggingEnabled ? new AndroidLogger() : new NoOpLogger()));
        LOG.setLogLevel(logLevel);

        if (getContext() == null) {
            LOG.error("BrirarenAPM can't run due to context is null");
            return;
        }

        // Secondary processes, whose names differ from the package name, skip all of the setup
        // below.
        if (!isMain(getContext()))
            return;

        // The token must be present before initDeviceInformation runs, because the device id is
        // derived from it.
        if (AGENT_CONFIG.getToken() == null || "".equals(AGENT_CONFIG.getToken())) {
            LOG.error("BrirarenAPM must set application token.");
            return;
        }

        // started becomes true only after startApm has run in the foreground. A repeated start()
        // before that point gets past this check.
        if (started) {
            LOG.error("BrirarenAPM is already running.");
            return;
        }

        // A failure here is only logged. The switch schedule below is still set up.
        try {
            initDeviceInformation();
            initApplicationInformation();
        } catch (ApmException e) {
            LOG.error("initApplicationInformation exception", e);
        }

        // The first run is immediate (delay 0), then every 12 hours. One schedule serves every
        // later start() call, so a repeated call adds no thread.
        if (switchExecutor == null) {
            switchExecutor = Executors.newSingleThreadScheduledExecutor(new HarmonyThreadFactory("apmSwitchTimer"));
            switchExecutor.scheduleAtFixedRate(apmSwitchRunnable, 0, 12, TimeUnit.HOURS);
        }

    }

    /**
     * Wraps the throwable in a Crash named after the calling thread, and hands it straight to
     * CrashReporter without waiting for a real crash.
     */
    public static void reportError(Throwable throwable) {
        Crash crash = new Crash(Thread.currentThread().getName(), throwable, true);
        CrashReporter.getInstance().report(crash, true, true);
    }

    /**
     * Serialises the map to JSON text. A null map is stored as the string "null".
     */
    public static void setCrashAndAnrCustomInfo(Map<String, Object> customInfo) {
        Gson gson = new Gson();
        String customInfoStr = gson.toJson(customInfo);
        AGENT_CONFIG.setCustomInfo(customInfoStr);
    }

    public static boolean isStarted() {
        return started;
    }

    static void setStarted(boolean value) {
        started = value;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Copies the collector settings into AgentConfig and clamps three of them. The report period
     * is held between 60 and 600: 30 becomes 60, 900 becomes 600, and 120 is kept. A cycle time
     * below 100 is raised to 100.
     */
    static void initModuleConfig(HarvestConfiguration harvestConfiguration) {
        int dataReportPeriod = harvestConfiguration.getData_report_period();

        if (dataReportPeriod < 60) {
            dataReportPeriod = 60;
        } else if (dataReportPeriod > 600) {
            dataReportPeriod = 600;
        }

        AGENT_CONFIG.setDataReportPeriod(dataReportPeriod);
        LOG.info("the data report period is:" + dataReportPeriod);
        AGENT_CONFIG.setWebviewCollect(harvestConfiguration.isWebview_collect());
        AGENT_CONFIG.setCrashCollect(harvestConfiguration.isCrash_collect());
        AGENT_CONFIG.setAnrCollect(harvestConfiguration.isAnr_collect());
        AGENT_CONFIG.setHttpResponseCollect(harvestConfiguration.isHttp_response_complete_collect());
        AGENT_CONFIG.setSlowOperateCollect(harvestConfiguration.isSlow_operate_collect());
        AGENT_CONFIG.setSlowLoadingSampler(harvestConfiguration.isSlow_loading_sampler());
        AGENT_CONFIG.setMaxAnrTraceCount(harvestConfiguration.getMax_anr_trace_count());
        AGENT_CONFIG.setMaxCrashTraceCount(harvestConfiguration.getMax_crash_trace_count());


        int cycleTime = harvestConfiguration.getSlow_loading_collect_cycletime();
        if (cycleTime < 100) {
            cycleTime = 100;
        }
        AGENT_CONFIG.setSlowLoadingCycleTime(cycleTime);

        int threshold = harvestConfiguration.getSlow_loading_collect_threshold();
        // Any value up to and including 300 becomes 300. For example, 250 becomes 300 and 500 is
        // kept.
        if (threshold <= 300) {
            threshold = 300;
        }
        AGENT_CONFIG.setSlowLoadingThreshold(threshold);
    }

    /**
     * Because start() has normally built the device information already, this usually takes the
     * else branch of initDeviceInformation and refreshes only the IMEI.
     */
    public void resetDeviceIdAfterPermissionGranted(@NotNull String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            throw new RuntimeException("the deviceId is null");
        }
        DeviceInfo.setImei(deviceId);
        initDeviceInformation();
    }

    /**
     * The first call builds the full record. Later calls keep it and only re-resolve the IMEI, for
     * example after permissions change.
     */
    private void initDeviceInformation() {
        if (null == Agent.getDeviceInformation()) {
            DeviceInformation deviceInformation = new DeviceInformation();
            deviceInformation.setDeviceId(DeviceInfo.generateId(AGENT_CONFIG.getToken()));
            deviceInformation.setAgentVersion(Agent.getVersion());
            deviceInformation.setImei(DeviceInfo.resolveImei(getContext()));
            deviceInformation.setImsi(DeviceInfo.getImsi(context));
            deviceInformation.setMacAddress(DeviceInfo.getMacAddress(context));
            deviceInformation.setScreenResolution(DeviceInfo.getScreenResolution(context));
            deviceInformation.setManufacturer(Build.MANUFACTURER);
            deviceInformation.setOsVersion(Build.VERSION.RELEASE);
            deviceInformation.setModel(DeviceInfo.getModel());
            deviceInformation.setPhoneNumber(DeviceInfo.getPhoneNumber(context));
            deviceInformation.setCpuAbi(DeviceInfo.getCpuAbi());
            deviceInformation.setCpuInfo(DeviceInfo.getCpuInfo());
            deviceInformation.setRooted(DeviceInfo.isRooted());
            // Location, IP and ISP hold whatever Agent has at this moment. StartDataTask later
            // overwrites them with freshly refreshed values.
            deviceInformation.setLocation(Agent.getLocation());
            deviceInformation.setIp(Agent.getIp());
            deviceInformation.setIsp(Agent.getIsp());
            deviceInformation.setChannel(getChannel());
            deviceInformation.setNetworkType(DeviceInfo.getNetworkType(context));
            deviceInformation.setOperatorName(DeviceInfo.getOperatorName(context));
            Agent.setDeviceInformation(deviceInformation);
        } else {
            DeviceInformation deviceInformation = Agent.getDeviceInformation();
            deviceInformation.setImei(DeviceInfo.resolveImei(context));
            Agent.setDeviceInformation(deviceInformation);
        }
    }

    /**
     * Any throwable from the body, including the ApmException cases, is rethrown unchecked through
     * sneakyThrow. start() catches only ApmException.
     */
    private void initApplicationInformation() throws ApmException {
        try {
            String applicationVersion;
            String applicationName;
            String applicationPackage = context.getPackageName();
            LOG.info("Using app packageName:" + applicationPackage);

            PackageManager packageManager = context.getPackageManager();

            applicationVersion = AGENT_CONFIG.getApplicationVersion();
            // A version set through withApplicationVersion wins. Otherwise the manifest
            // versionName is used, and a missing package or an empty versionName raises
            // ApmException.
            if (TextUtils.isEmpty(applicationVersion)) {
                PackageInfo packageInfo;
                try {
                    packageInfo = packageManager.getPackageInfo(applicationPackage, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new ApmException("Could not determine package version: " + e.getMessage());
                }

                if (packageInfo == null || TextUtils.isEmpty(packageInfo.versionName)) {
                    throw new ApmException("Your app doesn't appear to have a version defined. Ensure you have defined 'versionName' in your manifest.");
                }

                applicationVersion = packageInfo.versionName;
            }
            LOG.info("Using application version " + applicationVersion);

            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(applicationPackage, 0);
                // If the label cannot be read, the package name serves as the application name.
                applicationName = appInfo != null ? packageManager.getApplicationLabel(appInfo).toString() : applicationPackage;
            } catch (PackageManager.NameNotFoundException e) {
                LOG.warning(e.toString());
                applicationName = applicationPackage;
            } catch (SecurityException e) {
                LOG.warning(e.toString());
                applicationName = applicationPackage;
            }

            LOG.info("Using application name " + applicationName);
            Agent.setApplicationInformation(new ApplicationInformation(applicationName, applicationVersion, applicationPackage));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns early once the hook manager is initialized, so repeated startApm calls load it only
     * once. The library is expected at /data/data/<package>/lib/libhchook.so; for package
     * "com.example.app" that is "/data/data/com.example.app/lib/libhchook.so". If the file is
     * missing, the hook stays uninitialized.
     */
    private void initializeNativeHook() {
        if (HOOK_MANAGER.isInitialized()) {
            return;
        }
        String packageName = context.getApplicationContext().getPackageName();
        String libPath = "/data/data/" + packageName + "/lib/" + "libhchook.so";
        LOG.debug("native hook libPath=" + libPath);
        File file = new File(libPath);
        if (!file.exists()) {
            LOG.error(libPath + " is not existed.");
            return;
        }
        HOOK_MANAGER.load();
        boolean logEnable = AGENT_CONFIG.isNativeLogEnabled();
        HOOK_MANAGER.setNativeLog(logEnable);
        HOOK_MANAGER.initNativeHook(libPath, Build.VERSION.RELEASE, -2);
    }

    /**
     * Falls back to "unknown" when no channel was set, or it was set to an empty string.
     */
    private static String getChannel() {
        if (TextUtils.isEmpty(channel)) {
            return "unknown";
        }
        return channel;
    }

    /**
     * Runs on the handler's thread when OPEN_APM arrives. Hooks and launch tracing are set up
     * before the agent implementation, and StartDataTask is launched even when the app is in the
     * background.
     */
    final void startApm() {
        if (AGENT_CONFIG.isNativeHookEnabled()) {
            // On a device or ROM flagged by the checker, both the native hook and the network hook
            // are skipped.
            if (HuaweiDeviceChecker.isHuaweiDevice() || HuaweiDeviceChecker.isHuaweiRom()) {
                LOG.error("Failed huawei: ");
            } else {
                initializeNativeHook();
                // The network hook is installed only on the path where native hook setup was
                // attempted. If the library file is missing, it is still installed.
                if (AGENT_CONFIG.isNetworkHookEnabled()) {
                    NetworkHookInstaller.install();
                }
            }
        }

        if (AGENT_CONFIG.isLaunchTracingEnabled()) {
            LaunchTracer.getInstance().start();
        }

        // If creating the implementation fails, the error is logged and the steps below still run
        // with whatever implementation Agent already held.
        try {
            Agent.setImpl(new AndroidAgentImpl(context));
        } catch (ApmException e) {
            LOG.error("Failed to initialize the agent: ", e);
        }

        // In the background, Agent.start is not called and started stays false, so a later
        // shutdown does nothing.
        if (ApplicationStateMonitor.getInstance().isInForeground()) {
            Agent.start();
            started = true;
        }
        LOG.info("BrirarenAPM started.");

        //App开启时自上报数据
        new Thread(new StartDataTask(this), "Apm_start").start();
    }

    /**
     * Acts only when started is true. The finally block puts NullAgentImpl back and clears the
     * flag even if Agent.stop throws.
     */
    static void shutdown() {
        if (started) {
            try {
                LOG.info("BrirarenAPM shutdown.");
                Agent.stop();
            } finally {
                Agent.setImpl(NullAgentImpl.INSTANCE);
                started = false;
            }
        }
    }

    /**
     * This build of the library is the instrumented form, so the check always passes.
     */
    private static boolean isInstrumented() {
        return true;
    }

    /**
     * Looks up this process's name by its pid. If no entry matches, the name stays empty and the
     * result is false.
     */
    private static boolean isMain(Context context) {
        int pid = android.os.Process.myPid();
        String process = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                process = processInfo.processName;
                break;
            }
        }
        // The main process is the one whose name equals the package name. A process such as
        // "<package>:remote" does not match.
        return process.equals(context.getPackageName());
    }

    /**
     * The unchecked cast to T is erased, so any throwable can leave without a throws clause. The
     * RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
     * treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // noinspection unchecked
        throw (T) t;
    }

}
