/*
 * Callback the watchdog runs when its sleep is interrupted, just before stopping.
 */
package com.briraren.apm.android.anr;

public interface InterruptHandler {

    void onInterrupted(InterruptedException exception);
}
