package com.briraren.apm.android.network.nativehook;

/**
 * Java side of the native network hook in libhchook.so, which ships with the app, not with this
 * library.
 */
public class HookManager {
    private static final HookManager INSTANCE = new HookManager();
    private volatile boolean initialized;

    public static HookManager getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void load() {
        System.loadLibrary("hchook");
    }

    public native void setNativeLog(boolean enabled);

    /**
     * Hands the library's path, the OS version and the mode to the native side, then marks the
     * hook initialized.
     */
    public synchronized void initNativeHook(String libPath, String osVersion, int mode) {
        initHook(libPath, osVersion, mode);
        initialized = true;
    }

    private native void initHook(String libPath, String osVersion, int mode);

    public native void installNetworkHook(boolean tcpInfoSample);
}
