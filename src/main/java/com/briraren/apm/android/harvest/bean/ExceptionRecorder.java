package com.briraren.apm.android.harvest.bean;

import com.briraren.apm.android.harvest.HarvestManager;

/**
 * Hands reported exceptions to the harvest.
 */
public class ExceptionRecorder {
    public static void record(ExceptionInfo info, String type) {
        info.setType(type);
        HarvestManager.addRecord(info);
    }
}
