package com.briraren.apm.android.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the application state current: every 5 seconds a StateCheckTask asks the
 * ApplicationStateMonitor to check again.
 */
public class StateOwner {
    private static final long CHECK_PERIOD_SECONDS = 5;
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new HarmonyThreadFactory("stateCheck"));

    public void start() {
        executor.scheduleAtFixedRate(new StateCheckTask(this), CHECK_PERIOD_SECONDS, CHECK_PERIOD_SECONDS, TimeUnit.SECONDS);
    }
}
