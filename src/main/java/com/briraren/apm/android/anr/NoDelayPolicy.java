/*
 * Default policy: always returns 0, so every stalled loop checks immediately.
 */
package com.briraren.apm.android.anr;

final class NoDelayPolicy implements IntervalPolicy {
    @Override
    public long computeDelay(long tickCount) {
        return 0;
    }
}
