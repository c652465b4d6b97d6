package com.briraren.apm.android.harvest.bean;

/**
 * The app's name, version and package, sent with the start data.
 */
public class ApplicationInformation {
    private final String name;
    private final String version;
    private final String packageName;

    public ApplicationInformation(String name, String version, String packageName) {
        this.name = name;
        this.version = version;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
