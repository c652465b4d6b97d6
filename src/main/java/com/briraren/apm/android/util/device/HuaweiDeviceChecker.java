package com.briraren.apm.android.util.device;

import android.os.Build;
import android.text.TextUtils;

/**
 * Tells Huawei and Honor devices and Huawei's EMUI ROM apart from others.
 */
public class HuaweiDeviceChecker {

    /**
     * True when the manufacturer or the brand is huawei or honor, in any case.
     */
    public static boolean isHuaweiDevice() {
        return isHuaweiName(Build.MANUFACTURER) || isHuaweiName(Build.BRAND);
    }

    /**
     * True when the system property ro.build.version.emui is set.
     */
    public static boolean isHuaweiRom() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String emui = (String) properties.getMethod("get", String.class).invoke(null, "ro.build.version.emui");
            return !TextUtils.isEmpty(emui);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isHuaweiName(String name) {
        return "huawei".equalsIgnoreCase(name) || "honor".equalsIgnoreCase(name);
    }
}
