/*
 * Keeps one lazily made flag telling whether this app's process is in the foreground. The
 * constructor takes a first reading with checkState and then starts a StateOwner. checkState can
 * be called again at any time to refresh the value that isInForeground returns.
 */
package com.briraren.apm.android.background;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.briraren.apm.android.BrirarenAPM;
import com.briraren.apm.android.util.StateOwner;

import java.util.List;

/**
 * Whether this app is in the foreground: checked once when made, then every few seconds.
 */
public class ApplicationStateMonitor {
    /**
     * Volatile is needed for the double-checked locking in getInstance: without it another thread
     * could see the reference before the constructor had finished.
     */
    private static volatile ApplicationStateMonitor instance;
    private volatile boolean inForeground;

    /**
     * Runs only once, inside getInstance's lock, so a single StateOwner is started.
     */
    private ApplicationStateMonitor() {
        checkState();
        new StateOwner().start();
    }

    public static ApplicationStateMonitor getInstance() {
        if (instance == null) {
            synchronized (ApplicationStateMonitor.class) {
                if (instance == null) {
                    instance = new ApplicationStateMonitor();
                }
            }
        }
        return instance;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Foreground when this process's importance is IMPORTANCE_FOREGROUND.
     */
    public void checkState() {
        Context context = BrirarenAPM.getContext();
        // Stays false when there is no context, no ActivityManager or no process list, or when
        // this pid is missing from the list.
        boolean foreground = false;
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
            if (processes != null) {
                int pid = android.os.Process.myPid();
                for (RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        foreground = process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                        break;
                    }
                }
            }
        }
        // One volatile write at the end, so a reader sees either the old result or the complete
        // new one.
        inForeground = foreground;
    }
}
