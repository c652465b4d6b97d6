/*
 * Tests WebView timing capture and the periodic harvest. setUp binds the agent to a new collector,
 * turns WebView collection on, and builds a WebView that records each loadUrl. It then injects the
 * JS bridge and takes the proxy object, so tests can call commitData as the page script would.
 * Committed timings land in WebViewSummaryManager and page records in HarvestManager. A harvest
 * posts both to /apm/data as "records" and "webview" arrays; tests expect them cleared after an
 * accepted post and kept after a refused one.
 */
package com.briraren.apm.android.harvest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import com.briraren.apm.android.AndroidAgentImpl;
import com.briraren.apm.android.TestAgent;
import com.briraren.apm.android.TestCollector;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.instrument.webview.BrirarenWebViewClientProxy;
import com.briraren.apm.android.instrument.webview.WebPageRecord;
import com.briraren.apm.android.instrument.webview.WebViewInjector;
import com.briraren.apm.android.instrument.webview.WebViewSummaryManager;
import com.briraren.apm.android.util.CommonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HarvestTest {
    private static final String PAGE_URL = "https://shop.example.test/cart?item=3";
    /**
     * connectTime is -1 here and is expected to appear as 0 in the timing row; the status code is
     * filled in per test.
     */
    private static final String TIMED_PAGE = "{\"url\":\"" + PAGE_URL + "\",\"name\":\"\",\"firstPaintTime\":120,"
            + "\"totalTime\":800,\"dnsTime\":5,\"connectTime\":-1,\"responseTime\":40,\"domReadyTime\":300,\"statusCode\":%d}";

    private TestCollector collector;
    private final List<String> loadedUrls = new ArrayList<>();
    private BrirarenWebViewClientProxy proxy;

    @Before
    public void setUp() throws Exception {
        collector = new TestCollector();
        TestAgent.reset(RuntimeEnvironment.getApplication()).withToken("token-1").usingCollectorAddress(collector.address());
        AgentConfig.getInstance().setWebviewCollect(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Recording each URL lets tests read the injected script and the commit call that follows
        // it.
        WebView webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loadedUrls.add(url);
                super.loadUrl(url);
            }
        };
        CommonUtil.injectJsBridge(webView);
        // The bridge is registered under "BrirarenWebViewProxy", so the shadow can return the same
        // object the page would call.
        proxy = (BrirarenWebViewClientProxy) shadowOf(webView).getJavascriptInterface("BrirarenWebViewProxy");
        // The tests expect two loads from this call: a script inside an atob() call, then a commit
        // call using the key "WebView@Activity".
        WebViewInjector.inject(webView, PAGE_URL);
    }

    @After
    public void tearDown() {
        HarvestManager.getInstance().stop();
        collector.close();
    }

    /**
     * A page record with every field set, as an app fills it.
     */
    private static WebPageRecord pageRecord() {
        WebPageRecord record = new WebPageRecord();
        record.setName("cart");
        record.setUrl(PAGE_URL);
        record.setLoadTime(640);
        record.setTitle("Cart");
        record.setReferrer("https://shop.example.test/");
        record.setCharset("UTF-8");
        record.setMimeType("text/html");
        record.setExtra("");
        return record;
    }

    /**
     * Walks to the first summary, then its first page, then the given row. Row 0 holds the page
     * dimensions and row 1 its timings.
     */
    private static JsonArray pageRow(int index) {
        return WebViewSummaryManager.getInstance().asJsonArray().get(0).getAsJsonArray().get(0).getAsJsonArray().get(index).getAsJsonArray();
    }

    @Test
    public void injectedPageReportsItsTimingsIntoTheSummary() {
        // Takes the atob argument out of the first loaded URL and Base64-decodes it to check the
        // script text.
        String script = new String(Base64.decode(loadedUrls.get(0).replaceAll(".*atob\\('([^']*)'\\).*", "$1"), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(script.contains("function _hcapm_invoke_java_commit_data(key)"));
        assertEquals("javascript:_hcapm_invoke_java_commit_data('WebView@Activity')", loadedUrls.get(1));

        proxy.commitData("WebView@Activity", String.format(TIMED_PAGE, 200));

        assertEquals(1, WebViewSummaryManager.getInstance().getAllSummaries().get(0).getPages().size());
        JsonArray dimensions = pageRow(0);
        // The dimension URL drops the query string, while the timing row keeps the full URL.
        assertEquals("https://shop.example.test/cart", dimensions.get(0).getAsString());
        assertEquals(120, dimensions.get(5).getAsLong());
        assertEquals(800, dimensions.get(6).getAsLong());
        // The row is the URL, dns 5, connect -1 shown as 0, response 40, dom ready 300, status 200
        // in the success slot and 0 in the error slot.
        assertEquals("[\"" + PAGE_URL + "\",5,0,40,300,200,0]", pageRow(1).toString());

        WebViewSummaryManager.getInstance().removeSummary(WebViewSummaryManager.getInstance().getAllSummaries().get(0));
        assertEquals(0, WebViewSummaryManager.getInstance().getSummaryCount());
    }

    @Test
    public void errorStatusIsPairedWithItsPage() {
        proxy.commitData("WebView@Activity", String.format(TIMED_PAGE, 404));

        // A 404 moves into the last slot and leaves 0 in the success slot.
        assertEquals("[\"" + PAGE_URL + "\",5,0,40,300,0,404]", pageRow(1).toString());
    }

    @Test
    public void commitIsIgnoredWhenCollectionIsOffOrTheKeyIsStale() {
        // A key other than the injected one is ignored, and with collection off even the right key
        // is ignored.
        proxy.commitData("WebView@OtherActivity", String.format(TIMED_PAGE, 200));
        AgentConfig.getInstance().setWebviewCollect(false);
        proxy.commitData("WebView@Activity", String.format(TIMED_PAGE, 200));

        assertEquals(0, WebViewSummaryManager.getInstance().getSummaryCount());
    }

    @Test
    public void recordedDataIsPostedByThePeriodicHarvestAndThenCleared() throws Exception {
        // record() queues the page record for the next harvest.
        pageRecord().record();
        proxy.commitData("WebView@Activity", String.format(TIMED_PAGE, 200));
        AgentConfig.getInstance().setDataReportPeriod(1);

        new AndroidAgentImpl(RuntimeEnvironment.getApplication()).start();
        TestCollector.Request data = collector.await("/apm/data", 5000);
        // The summaries may still be clearing after the post is seen, so the test waits up to 2 s
        // for the count to reach 0 before stopping the harvest.
        long end = System.currentTimeMillis() + 2000;
        while (WebViewSummaryManager.getInstance().getSummaryCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        HarvestManager.getInstance().stop();

        assertNotNull(data);
        JsonObject body = JsonParser.parseString(data.body).getAsJsonObject();
        JsonArray posted = body.getAsJsonArray("records").get(0).getAsJsonArray();
        assertEquals("cart", posted.get(0).getAsString());
        // Index 2 holds the load time, 640.
        assertEquals(640, posted.get(2).getAsLong());
        assertEquals(1, body.getAsJsonArray("webview").size());
        assertEquals(0, WebViewSummaryManager.getInstance().getSummaryCount());
        // After clearing, a manual harvest still posts, but with both arrays empty.
        collector.requests.clear();
        HarvestManager.getInstance().harvest();
        assertEquals("{\"records\":[],\"webview\":[]}", collector.requests.get(0).body);
    }

    @Test
    public void sampleRateZeroPostsNothing() {
        // At a sample rate of 0, the harvest sends no request at all.
        AgentConfig.getInstance().setDataReportSampleRate(0);

        HarvestManager.getInstance().harvest();

        assertEquals(0, collector.requests.size());
    }

    @Test
    public void refusedDataIsKeptForTheNextHarvest() {
        pageRecord().record();
        // The first post is refused with 500 and the second accepted; equal bodies show that the
        // refused data was kept and resent unchanged.
        collector.status = 500;
        HarvestManager.getInstance().harvest();
        collector.status = 200;
        HarvestManager.getInstance().harvest();

        assertEquals(2, collector.count("/apm/data"));
        assertEquals(collector.requests.get(0).body, collector.requests.get(1).body);
        assertTrue(collector.requests.get(1).body.startsWith("{\"records\":[[\"cart\""));
    }
}
