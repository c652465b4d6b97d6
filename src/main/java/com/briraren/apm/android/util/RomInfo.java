/*
 * Package-private fields, so only classes in this package can assign them; others read them
 * through the getters.
 */
package com.briraren.apm.android.util;

public class RomInfo {

    String name;
    String version;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "RomInfo{" +
                "name=" + name +
                ", version=" + version +
                '}';
    }
}
