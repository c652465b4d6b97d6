/*
 * Runs once per startApm call on its own thread. It refreshes IpLocator, copies the location, IP
 * and ISP into the agent's device information, then sends start data through HarvestManager. Any
 * exception on the way is logged and dropped.
 */
package com.briraren.apm.android;

import com.briraren.apm.android.harvest.HarvestManager;
import com.briraren.apm.android.util.IpLocator;

class StartDataTask implements Runnable {
    final BrirarenAPM apm;

    StartDataTask(BrirarenAPM apm) {
        this.apm = apm;
    }

    @Override
    public void run() {
        try {
            IpLocator.refreshLocation();
            Agent.getDeviceInformation().setLocation(IpLocator.getLocation());
            Agent.getDeviceInformation().setIp(IpLocator.getIp());
            Agent.getDeviceInformation().setIsp(IpLocator.getIsp());
            HarvestManager.getInstance().sendStartData();
        } catch (Exception e) {
            BrirarenAPM.LOG.error("Failed to send start data: ", e);
        }
    }
}
