/*
 * Activity measurement built with a name and marked untraced; updateName renames it and throws
 * once finished.
 */
package com.briraren.apm.android.activity;

public class NamedActivityMeasurement extends ActivityMeasurement {

    public NamedActivityMeasurement(String activityName) {
        setName(activityName);
        setTraced(false);
    }

    public void updateName(String activityName) {
        setName(activityName);
    }
}
