/*
 * Maps the stall counter to the next sleep; zero or below means check now.
 */
package com.briraren.apm.android.anr;

public interface IntervalPolicy {

    long computeDelay(long tickCount);
}
