/*
 * Read side of one activity measurement: name and trace identifiers, start and end times,
 * measures, snapshots and sample info, plus a one-way finished flag set by finish.
 */
package com.briraren.apm.android.activity;

import com.briraren.apm.android.measurement.Snapshot;
import com.briraren.apm.android.measurement.SampleInfo;
import com.briraren.apm.android.measurement.Measure;

public interface ActivityData {
    String getName();
    String getTraceId();
    void setName(String name);
    String getTraceDisplayName();
    long getStartTime();
    long getEndTime();
    Measure getStartMeasure();
    Measure getEndMeasure();
    boolean isTraced();
    Snapshot getStartSnapshot();
    Snapshot getEndSnapshot();
    SampleInfo getSampleInfo();
    void finish();
    boolean isFinished();
}
