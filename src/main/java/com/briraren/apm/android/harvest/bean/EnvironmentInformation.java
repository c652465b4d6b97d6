/*
 * Takes all six readings from DeviceInfo once, in the constructor, into final fields, so each
 * instance is a fixed snapshot of the device; AnrEnvironment adds ANR figures on top.
 */
package com.briraren.apm.android.harvest.bean;

import android.content.Context;

import com.briraren.apm.android.util.DeviceInfo;

/**
 * The device's state at one moment: memory, storage, orientation, network and battery.
 */
public class EnvironmentInformation {
    private final double usedMemoryPercent;
    private final String appMemory;
    private final String availableStorage;
    private final String orientation;
    private final String networkType;
    private final int battery;

    public EnvironmentInformation(Context context) {
        this.usedMemoryPercent = DeviceInfo.getUsedMemoryPercent(context);
        this.appMemory = DeviceInfo.getAppMemory(context);
        this.availableStorage = DeviceInfo.getAvailableStorage(context);
        this.orientation = DeviceInfo.getOrientation(context);
        this.networkType = DeviceInfo.getNetworkType(context);
        // The same reading AndroidAgentImpl.getBattery returns on demand.
        this.battery = DeviceInfo.getBatteryLevel(context);
    }
}
