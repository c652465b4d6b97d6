/*
 * Refreshes the IP-based location through IpLocator and logs the result at debug level. It has no
 * state, so any thread or executor can run it.
 */
package com.briraren.apm.android;

import com.briraren.apm.android.util.IpLocator;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

public class LocationTask implements Runnable {
    @Override
    public void run() {
        IpLocator.refreshLocation();
        Logger log = LoggerFactory.getLogger();
        log.debug("@@@ Return location:" + IpLocator.getLocation());
    }
}
