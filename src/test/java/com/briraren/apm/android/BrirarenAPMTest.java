/*
 * Robolectric tests that run the agent against a local TestCollector and check what reaches it.
 * They cover the config request and start post, the switch turning the agent on and off, bounds on
 * settings taken from config, device id reset, and log filtering. Each test gets a fresh collector
 * and a BrirarenAPM from TestAgent.reset. tearDown shuts the agent down and closes the collector.
 * Tests idle the main looper by hand so work posted to it can run.
 */
package com.briraren.apm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.bean.DeviceInformation;
import com.briraren.apm.android.harvest.config.HarvestConfiguration;
import com.briraren.apm.android.util.KeyValueStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BrirarenAPMTest {
    private TestCollector collector;
    private BrirarenAPM apm;

    @Before
    public void setUp() throws Exception {
        collector = new TestCollector();
        apm = TestAgent.reset(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        BrirarenAPM.shutdown();
        collector.close();
    }

    /**
     * Idles the main looper until the agent has started, at most 10 seconds.
     */
    static boolean awaitStarted() throws InterruptedException {
        // Polls every 20 ms and idles the main looper each round. Returns the final started state,
        // which is false once 10 seconds pass without a start.
        long end = System.currentTimeMillis() + 10000;
        while (!BrirarenAPM.isStarted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return BrirarenAPM.isStarted();
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    public void startRunsTheAgentUnderTheSwitchAndPostsTheStartData() throws Exception {
        apm.withToken("token-1").usingCollectorAddress(collector.address()).withApplicationVersion("2.1")
                .withChannel("store").withDeviceId("device-42").withModel("Model-X").withNativeHook(true).start();

        assertTrue(awaitStarted());
        assertTrue(Agent.getImpl() instanceof AndroidAgentImpl);
        // Waits up to 10 s for the start post. The config request must already have arrived, so it
        // is fetched with a zero wait.
        TestCollector.Request start = collector.await("/apm/start", 10000);
        assertNotNull(start);
        // Both requests carry just the token as their query, so no other parameters are added to
        // these paths.
        assertEquals("token=token-1", collector.await("/apm/config", 0).query);
        assertEquals("token=token-1", start.query);
        JsonObject body = json(start.body);
        JsonObject device = body.getAsJsonObject("device");
        // The id from withDeviceId is reported as imei, while deviceId is a separate 16-character
        // value.
        assertEquals("device-42", device.get("imei").getAsString());
        assertEquals("store", device.get("channel").getAsString());
        assertEquals("Model-X", device.get("model").getAsString());
        assertEquals(16, device.get("deviceId").getAsString().length());
        assertEquals(Agent.VERSION, device.get("agentVersion").getAsString());
        JsonObject application = body.getAsJsonObject("application");
        assertEquals("2.1", application.get("version").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), application.get("packageName").getAsString());
    }

    @Test
    public void startWithoutTokenRequestsNothing() throws Exception {
        // Without a token, nothing reaches the collector within 300 ms and the agent stays off.
        apm.usingCollectorAddress(collector.address()).start();

        Thread.sleep(300);
        assertTrue(collector.requests.isEmpty());
        assertFalse(BrirarenAPM.isStarted());
    }

    @Test
    public void refusedOrUnreachableCollectorLeavesTheAgentOff() throws Exception {
        // The first run gets success false from the collector. The second targets port 1 on
        // localhost, which is expected to be unreachable. Both leave the switch off and
        // NullAgentImpl in place, and the collector counts just one config request.
        collector.answers.put("/apm/config", "{\"success\":false}");
        apm.withToken("token-1").usingCollectorAddress(collector.address());
        // ApmSwitchTask runs on the test thread directly, not through start.
        new ApmSwitchTask(apm).run();
        AgentConfig.getInstance().setCollectorAddress("127.0.0.1:1");
        new ApmSwitchTask(apm).run();

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, collector.count("/apm/config"));
        assertFalse(BrirarenAPM.isStarted());
        assertFalse(AgentConfig.getInstance().isApmSwitch());
        assertSame(NullAgentImpl.class, Agent.getImpl().getClass());
    }

    @Test
    public void switchTurningOffShutsTheAgentDown() throws Exception {
        apm.withToken("token-1").usingCollectorAddress(collector.address()).start();
        assertTrue(awaitStarted());

        // The next config answer turns apm_switch off. A direct ApmSwitchTask run then shuts the
        // running agent down, and Agent falls back to the NullAgentImpl singleton.
        collector.answers.put("/apm/config", "{\"success\":true,\"data\":{\"apm_switch\":false}}");
        new ApmSwitchTask(apm).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BrirarenAPM.isStarted());
        assertSame(NullAgentImpl.INSTANCE, Agent.getImpl());
    }

    @Test
    public void initModuleConfigKeepsThePeriodWithinBounds() {
        // 30 is raised to 60 and 900 is lowered to 600. crash_collect is missing from the second
        // config and reads as false, so each call replaces earlier values instead of merging them.
        BrirarenAPM.initModuleConfig(new Gson().fromJson("{\"data_report_period\":30,\"crash_collect\":true}", HarvestConfiguration.class));
        assertEquals(60, AgentConfig.getInstance().getDataReportPeriod());
        assertTrue(AgentConfig.getInstance().isCrashCollect());

        BrirarenAPM.initModuleConfig(new Gson().fromJson("{\"data_report_period\":900}", HarvestConfiguration.class));
        assertEquals(600, AgentConfig.getInstance().getDataReportPeriod());
        assertFalse(AgentConfig.getInstance().isCrashCollect());
    }

    @Test
    public void sampleRateOutOfRangeKeepsThePreviousRate() {
        // 40 is kept; 101 and -1 are outside the accepted range and are ignored.
        apm.withDataReportSampleRate(40).withDataReportSampleRate(101).withDataReportSampleRate(-1);

        assertEquals(40, AgentConfig.getInstance().getDataReportSampleRate());
    }

    @Test
    public void resetDeviceIdRefreshesTheImeiAndKeepsTheLocation() throws Exception {
        apm.withToken("token-1").usingCollectorAddress(collector.address()).withDeviceId("old-id").start();
        DeviceInformation information = Agent.getDeviceInformation();
        // The location set here must survive the reset, which shows the same DeviceInformation
        // object is updated in place.
        information.setLocation("kept location");

        apm.resetDeviceIdAfterPermissionGranted("new-id");

        assertSame(information, Agent.getDeviceInformation());
        JsonObject device = new Gson().toJsonTree(information).getAsJsonObject();
        assertEquals("new-id", device.get("imei").getAsString());
        assertEquals("kept location", device.get("location").getAsString());
        // The new id is also saved under key "imei" in the "BrirarenImei" store.
        assertEquals("new-id", KeyValueStore.getString("BrirarenImei", "imei", null));
    }

    @Test
    public void loggingCanBeSilencedOrFiltered() throws Exception {
        ShadowLog.clear();
        // With level Log.ERROR, info is dropped and error is kept under the BrirarenAPM tag.
        apm.withLogLevel(Log.ERROR).withToken("token-1").usingCollectorAddress(collector.address()).start();
        BrirarenAPM.LOG.info("filtered out");
        BrirarenAPM.LOG.error("kept");
        assertEquals(1, ShadowLog.getLogsForTag("BrirarenAPM").stream().filter(l -> l.msg.equals("kept")).count());
        assertEquals(0, ShadowLog.getLogsForTag("BrirarenAPM").stream().filter(l -> l.msg.equals("filtered out")).count());

        // A second reset with logging disabled swaps the sink, so even an error leaves no entry.
        // ShadowLog is cleared after start so output from start itself is not counted.
        TestAgent.reset(RuntimeEnvironment.getApplication()).withLoggingEnabled(false).withToken("token-2")
                .usingCollectorAddress(collector.address()).start();
        ShadowLog.clear();
        BrirarenAPM.LOG.error("silenced");
        assertTrue(ShadowLog.getLogsForTag("BrirarenAPM").isEmpty());
    }
}
