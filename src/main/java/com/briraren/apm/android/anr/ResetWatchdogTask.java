/*
 * Posted to the main looper; running there zeroes the stall counter and clears anrDetected,
 * re-arming detection.
 */
package com.briraren.apm.android.anr;

class ResetWatchdogTask implements Runnable {

    final AnrWatchDog watchdog;

    ResetWatchdogTask(AnrWatchDog watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void run() {
        watchdog.tickCounter.set(0);
        watchdog.anrDetected = false;
    }
}
