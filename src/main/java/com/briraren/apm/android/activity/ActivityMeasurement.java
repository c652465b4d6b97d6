/*
 * Holds one activity's measurement data and makes it read-only once finished. Every setter,
 * including setName, first calls checkNotFinished, so writes are accepted only until finish() is
 * called; after that each setter throws MeasurementException while the getters keep returning the
 * last values. Fields start at Java defaults (null, 0, false) until set. The trace id and display
 * name are not stored but are computed from the current name on each call.
 */
package com.briraren.apm.android.activity;

import com.briraren.apm.android.measurement.Snapshot;
import com.briraren.apm.android.measurement.MeasurementException;
import com.briraren.apm.android.measurement.SampleInfo;
import com.briraren.apm.android.measurement.Measure;
import com.briraren.apm.android.tracing.TraceMachine;

public class ActivityMeasurement implements ActivityData {
    private String name;
    private long startTime;
    private long endTime;
    private Measure startMeasure;
    private Measure endMeasure;
    private boolean traced;
    private Snapshot startSnapshot;
    private Snapshot endSnapshot;
    private SampleInfo sampleInfo;

    /**
     * Set only by finish() and never cleared, so the lock is permanent for this instance.
     */
    private boolean finished;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Recomputed from name on every call, so it follows any setName made before finish.
     */
    @Override
    public String getTraceId() {
        return TraceMachine.formatTraceId(name);
    }

    @Override
    public String getTraceDisplayName() {
        return TraceMachine.formatTraceDisplayName(name);
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public Measure getStartMeasure() {
        return startMeasure;
    }

    @Override
    public Measure getEndMeasure() {
        return endMeasure;
    }

    @Override
    public boolean isTraced() {
        return traced;
    }

    @Override
    public Snapshot getStartSnapshot() {
        return startSnapshot;
    }

    @Override
    public Snapshot getEndSnapshot() {
        return endSnapshot;
    }

    @Override
    public SampleInfo getSampleInfo() {
        return sampleInfo;
    }

    @Override
    public void setName(String name) {
        checkNotFinished();
        this.name = name;
    }

    public void setStartTime(long startTime) {
        checkNotFinished();
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        checkNotFinished();
        this.endTime = endTime;
    }

    public void setStartMeasure(Measure startMeasure) {
        checkNotFinished();
        this.startMeasure = startMeasure;
    }

    public void setEndMeasure(Measure endMeasure) {
        checkNotFinished();
        this.endMeasure = endMeasure;
    }

    public void setTraced(boolean traced) {
        checkNotFinished();
        this.traced = traced;
    }

    public void setStartSnapshot(Snapshot startSnapshot) {
        checkNotFinished();
        this.startSnapshot = startSnapshot;
    }

    public void setEndSnapshot(Snapshot endSnapshot) {
        checkNotFinished();
        this.endSnapshot = endSnapshot;
    }

    public void setSampleInfo(SampleInfo sampleInfo) {
        checkNotFinished();
        this.sampleInfo = sampleInfo;
    }

    /**
     * Not guarded itself, so a repeated call only sets the flag again.
     */
    @Override
    public void finish() {
        finished = true;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Guard shared by all setters; a write after finish raises MeasurementException instead of
     * changing state.
     */
    private void checkNotFinished() {
        if (finished) {
            throw new MeasurementException("Cannot modify finished Activity");
        }
    }
}
