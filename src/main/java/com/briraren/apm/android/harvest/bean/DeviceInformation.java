/*
 * A mutable bean filled through its setters and then turned by Gson into the device part of the
 * start data. getDeviceId is its only getter, and AndroidAgentImpl uses it as the cross-process
 * id. Fields that are never set stay null and Gson leaves them out of the JSON by default.
 */
package com.briraren.apm.android.harvest.bean;

/**
 * The device's identity, hardware and network, sent with the start data.
 */
public class DeviceInformation {
    /**
     * If this is never set, AndroidAgentImpl.getCrossProcessId returns null.
     */
    private String deviceId;
    private String agentVersion;
    private String imei;
    private String imsi;
    private String macAddress;
    private String screenResolution;
    private String manufacturer;
    private String osVersion;
    private String model;
    private String phoneNumber;
    private String cpuAbi;
    private String cpuInfo;
    /**
     * A primitive, so Gson always writes it, as false unless setRooted ran.
     */
    private boolean rooted;
    private String location;
    private String ip;
    private String isp;
    private String channel;
    private String networkType;
    private String operatorName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
