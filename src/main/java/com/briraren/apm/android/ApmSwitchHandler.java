package com.briraren.apm.android;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the Looper that BrirarenAPM was created on. OPEN_APM starts the agent, SHUTDOWN_APM
 * shuts it down, and other values are ignored.
 */
class ApmSwitchHandler extends Handler {
    final BrirarenAPM apm;

    ApmSwitchHandler(BrirarenAPM apm) {
        this.apm = apm;
    }

    @Override
    public void handleMessage(Message msg) {
        BrirarenAPM.LOG.debug("apmSwitchHandler received message: " + msg.what);
        super.handleMessage(msg);
        if (msg.what == BrirarenAPM.OPEN_APM) {
            apm.startApm();
        } else if (msg.what == BrirarenAPM.SHUTDOWN_APM) {
            BrirarenAPM.shutdown();
        }
    }
}
