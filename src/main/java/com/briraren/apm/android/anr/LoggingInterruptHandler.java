/*
 * Default interrupt handler: logs the interrupt message as an Android warning, nothing more.
 */
package com.briraren.apm.android.anr;

import android.util.Log;

final class LoggingInterruptHandler implements InterruptHandler {
    @Override
    public void onInterrupted(InterruptedException exception) {
        Log.w("ANRWatchdog", "Interrupted: " + exception.getMessage());
    }
}
