/*
 * Tests page screenshots. takeScreenshot registers a capture, a dispatched global layout on the
 * content view triggers it, and the result reaches the TestCollector at /apm/screenshot as JSON
 * holding a Base64 JPEG. Each page is sent at most once a day. With no network the capture waits
 * in ScreenshotUtil.pendingScreenshots until a harvest sends it.
 */
package com.briraren.apm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.briraren.apm.android.AndroidAgentImpl;
import com.briraren.apm.android.TestAgent;
import com.briraren.apm.android.TestCollector;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.HarvestManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotUtilTest {
    private TestCollector collector;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        collector = new TestCollector();
        // Every test starts from a reset agent with token-1 and the address of its own fresh
        // collector.
        TestAgent.reset(RuntimeEnvironment.getApplication()).withToken("token-1").usingCollectorAddress(collector.address());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the harvest before closing the collector keeps a running harvest from reaching
        // a closed collector or spilling into the next test.
        HarvestManager.getInstance().stop();
        collector.close();
    }

    private void layOut() {
        // takeScreenshot only captures on a global layout, so the tests fire one by hand on the
        // content view.
        activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network lets the capture be sent at once; null means there is no active
        // network.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void assertJpegScreenshot(TestCollector.Request request) {
        assertNotNull(request);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The id is the page and the day joined by "@", which appears URL-encoded as %40, for
        // example home%40 followed by today's date.
        assertEquals("token=token-1&id=home%40" + today, request.query);
        JsonObject screenshot = JsonParser.parseString(request.body).getAsJsonObject();
        assertEquals("home", screenshot.get("page").getAsString());
        assertEquals(today, screenshot.get("date").getAsString());
        byte[] jpeg = Base64.decode(screenshot.get("data").getAsString(), Base64.NO_WRAP);
        // The first two bytes must be the JPEG start marker, which shows the data is a JPEG and
        // not some other image format.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(screenshot.get("width").getAsInt() > 0);
    }

    @Test
    public void pageIsCapturedOnItsFirstLayoutAndSentAsJpeg() throws Exception {
        setConnected(true);
        ScreenshotUtil.takeScreenshot(activity, "home");
        layOut();

        assertJpegScreenshot(collector.await("/apm/screenshot", 5000));
    }

    @Test
    public void samePageIsCapturedOnceADay() throws Exception {
        setConnected(true);
        ScreenshotUtil.takeScreenshot(activity, "home");
        layOut();
        assertNotNull(collector.await("/apm/screenshot", 5000));

        ScreenshotUtil.takeScreenshot(activity, "home");
        layOut();
        // The pause gives a wrongly sent second capture time to arrive before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, collector.count("/apm/screenshot"));
    }

    @Test
    public void captureWithoutNetworkWaitsForTheHarvest() throws Exception {
        setConnected(false);
        ScreenshotUtil.takeScreenshot(activity, "home");
        layOut();
        // Without a network the capture is queued rather than sent.
        assertEquals(1, ScreenshotUtil.pendingScreenshots.size());

        setConnected(true);
        // A one-second report period makes the harvest of the newly started agent run soon enough
        // for the 5000 ms wait.
        AgentConfig.getInstance().setDataReportPeriod(1);
        new AndroidAgentImpl(RuntimeEnvironment.getApplication()).start();

        assertJpegScreenshot(collector.await("/apm/screenshot", 5000));
        assertTrue(ScreenshotUtil.pendingScreenshots.isEmpty());
    }
}
