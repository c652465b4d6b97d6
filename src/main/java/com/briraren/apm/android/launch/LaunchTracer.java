package com.briraren.apm.android.launch;

import android.os.Process;
import android.os.SystemClock;

import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

/**
 * Measures the app's launch: the time from the process start to the agent's start.
 */
public class LaunchTracer {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final LaunchTracer INSTANCE = new LaunchTracer();

    public static LaunchTracer getInstance() {
        return INSTANCE;
    }

    public void start() {
        long launchTime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        LOG.info("launch time: " + launchTime + " ms");
    }
}
