package com.briraren.apm.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briraren.apm.android.Agent;
import com.briraren.apm.android.BrirarenAPM;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example (run by example/run, not by the test suite): an app starts the agent
 * against the collector stand-in and prints what the agent reports.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final long BOUND_MS = 15000;

    @Test
    public void startAgainstTheCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrirarenAPM.getInstance(app)
                .withToken(System.getProperty("example.token", "demo-token"))
                .usingCollectorAddress(System.getProperty("example.collector", "127.0.0.1:8989"))
                .withApplicationVersion("1.0.0")
                .withChannel("example-store")
                .withDeviceId("example-device")
                .withModel("Example-Phone")
                .start();

        // The collector's switch is applied on the main looper, which the app's own loop would run.
        long end = System.currentTimeMillis() + BOUND_MS;
        while (!BrirarenAPM.isStarted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!BrirarenAPM.isStarted()) {
            throw new AssertionError("the agent did not start within " + BOUND_MS + " ms");
        }
        // The start data goes out from the "Apm_start" thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Apm_start".equals(thread.getName())) {
                thread.join(BOUND_MS);
            }
        }

        Gson gson = new Gson();
        System.out.println("agent started: " + BrirarenAPM.isStarted());
        System.out.println("device: " + gson.toJson(Agent.getDeviceInformation()));
        System.out.println("application: " + gson.toJson(Agent.getApplicationInformation()));
        System.out.println("location: " + Agent.getLocation() + ", ip: " + Agent.getIp() + ", carrier: " + Agent.getIsp());
    }
}
