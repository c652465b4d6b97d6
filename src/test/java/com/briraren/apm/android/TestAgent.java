/*
 * Provides reset, which each test's setUp calls before using the agent, plus two reflection
 * helpers that read and write a private static field by name.
 */
package com.briraren.apm.android;

import android.app.Application;

import com.briraren.apm.android.anr.AnrReporter;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.HarvestManager;
import com.briraren.apm.android.instrument.webview.WebViewSummaryManager;
import com.briraren.apm.android.sender.InstantSender;
import com.briraren.apm.android.util.DeviceInfo;
import com.briraren.apm.android.util.IpLocator;
import com.briraren.apm.android.util.ScreenshotUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Puts the agent's process-wide state back as a fresh process has it, since Robolectric keeps
 * static fields from one test to the next, and binds the agent to the test's application.
 */
public final class TestAgent {
    private TestAgent() {
    }

    /**
     * Steps run in order: wait on the sender's executor, shut the agent down, stop the harvest,
     * clear the agent's references, restore the config, empty the caches, and finally drop the
     * BrirarenAPM singleton. getInstance then builds a new one for app, returned so callers can
     * chain withToken and similar calls.
     */
    public static BrirarenAPM reset(Application app) throws Exception {
        // Blocks up to 20 s on an empty task sent to the sender's executor; if it does not run in
        // time, reset fails with a TimeoutException.
        InstantSender.getExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
        BrirarenAPM.shutdown();
        HarvestManager.getInstance().stop();
        Agent.setImpl(null);
        Agent.setDeviceInformation(null);
        Agent.setApplicationInformation(null);
        // The same AgentConfig object is kept, so anything holding getInstance() still sees it.
        // Every non-static field is copied from a newly built instance, and static fields are
        // skipped.
        AgentConfig fresh = new AgentConfig();
        for (Field field : AgentConfig.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AgentConfig.getInstance(), field.get(fresh));
            }
        }
        ((List<?>) staticField(HarvestManager.class, "records")).clear();
        ((AtomicBoolean) staticField(AnrReporter.class, "uploadStarted")).set(false);
        Field reported = AnrReporter.class.getDeclaredField("reportedTimestamps");
        reported.setAccessible(true);
        ((Set<?>) reported.get(AnrReporter.getInstance())).clear();
        setStatic(DeviceInfo.class, "imei", null);
        DeviceInfo.setModel(null);
        setStatic(IpLocator.class, "ip", "0.0.0.0");
        setStatic(IpLocator.class, "location", "未知 未知 未知");
        setStatic(IpLocator.class, "isp", "");
        WebViewSummaryManager.instance = null;
        ScreenshotUtil.lastScreenshotDates.clear();
        ScreenshotUtil.pendingScreenshots.clear();
        // Cleared last so that the getInstance call below creates a new instance rather than
        // returning the old one.
        setStatic(BrirarenAPM.class, "instance", null);
        setStatic(BrirarenAPM.class, "channel", null);
        return BrirarenAPM.getInstance(app);
    }

    /**
     * Throws NoSuchFieldException if the class declares no field of that name; inherited fields
     * are not searched.
     */
    public static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
