/*
 * Runnable that triggers ApplicationStateMonitor's state check each time it runs, holding the
 * StateOwner it was given.
 */
package com.briraren.apm.android.util;

import com.briraren.apm.android.background.ApplicationStateMonitor;

class StateCheckTask implements Runnable {
    final StateOwner owner;

    StateCheckTask(StateOwner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ApplicationStateMonitor.getInstance().checkState();
    }
}
