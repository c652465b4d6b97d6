package com.briraren.apm.android.network;

import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.network.nativehook.HookManager;

/**
 * Installs the native network hook once the hook library is initialized.
 */
public class NetworkHookInstaller {
    public static void install() {
        HookManager hookManager = HookManager.getInstance();
        if (hookManager.isInitialized()) {
            hookManager.installNetworkHook(AgentConfig.getInstance().isNativeTcpInfoSample());
        }
    }
}
