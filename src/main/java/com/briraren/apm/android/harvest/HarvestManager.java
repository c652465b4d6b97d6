/*
 * Gathers harvestable records from any thread into a shared list, and on one scheduled thread
 * posts them with the WebView summaries to the collector. A harvest copies the list under its lock
 * and sends one JSON body. Only after a successful response are those same records removed and the
 * summaries cleared, so records added during the send wait for the next round. start and stop
 * share the instance lock and guard a single executor. Pending screenshots are flushed on every
 * harvest, whatever the sampling draw.
 */
package com.briraren.apm.android.harvest;

import com.briraren.apm.android.Agent;
import com.briraren.apm.android.BrirarenAPM;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.bean.ScreenshotInfo;
import com.briraren.apm.android.harvest.send.CollectorRequest;
import com.briraren.apm.android.harvest.send.CollectorResponse;
import com.briraren.apm.android.harvest.type.HarvestableArray;
import com.briraren.apm.android.instrument.webview.WebViewSummaryManager;
import com.briraren.apm.android.util.CommonUtil;
import com.briraren.apm.android.util.HarmonyThreadFactory;
import com.briraren.apm.android.util.ScreenshotUtil;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the start data, and every data report period posts the records and WebView summaries
 * gathered since the last accepted harvest.
 */
public class HarvestManager {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String START_PATH = "/apm/start";
    private static final String DATA_PATH = "/apm/data";
    private static final HarvestManager INSTANCE = new HarvestManager();
    /**
     * Guarded by its own monitor: addRecord runs on callers' threads while sendData copies and
     * trims the list on the harvest thread.
     */
    private static final List<HarvestableArray> records = new ArrayList<>();

    /**
     * Null when no harvest is scheduled; read and written only inside the synchronized start and
     * stop.
     */
    private ScheduledExecutorService executor;

    public static HarvestManager getInstance() {
        return INSTANCE;
    }

    public static void addRecord(HarvestableArray record) {
        synchronized (records) {
            records.add(record);
        }
    }

    /**
     * Posts the device and application information to /apm/start.
     */
    public void sendStartData() {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.add("device", gson.toJsonTree(Agent.getDeviceInformation()));
        body.add("application", gson.toJsonTree(Agent.getApplicationInformation()));
        CollectorResponse response = new CollectorRequest(START_PATH, body.toString()).send();
        // Logs only whether the post succeeded, with a null response counted as failure; nothing
        // retries it.
        LOG.info("start data sent: " + (response != null && response.isSuccessful()));
    }

    /**
     * Harvests every data report period seconds until stop; a running harvest is kept.
     */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        // Serves as both the first delay and the interval, so with 60 the first harvest comes 60
        // seconds after start. A period of 0 or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        int period = AgentConfig.getInstance().getDataReportPeriod();
        executor = Executors.newSingleThreadScheduledExecutor(new HarmonyThreadFactory("harvest"));
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                harvest();
            }
        }, period, period, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a harvest in progress and drops queued runs; clearing the
            // field lets a later start make a new executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * One harvest. Sampled at the data report sample rate; what the collector accepts is cleared,
     * the rest waits for the next harvest. Pending screenshots go out once the network is
     * connected.
     */
    void harvest() {
        try {
            // nextInt(100) yields 0 to 99; with a rate of 25, draws 0 to 24 send, about one
            // harvest in four.
            if (CommonUtil.getRandom().nextInt(100) < AgentConfig.getInstance().getDataReportSampleRate()) {
                sendData();
            }
            sendPendingScreenshots();
        } catch (RuntimeException e) {
            LOG.error("harvest failed", e);
        }
    }

    private void sendData() {
        List<HarvestableArray> sent;
        synchronized (records) {
            // The copy is taken under the lock so the network request below runs without holding
            // it and addRecord is never blocked by a send.
            sent = new ArrayList<>(records);
        }
        JsonArray recordArray = new JsonArray();
        for (HarvestableArray record : sent) {
            recordArray.add(record.asJsonArray());
        }
        WebViewSummaryManager summaries = WebViewSummaryManager.getInstance();
        JsonObject body = new JsonObject();
        body.add("records", recordArray);
        body.add("webview", summaries.asJsonArray());
        CollectorResponse response = new CollectorRequest(DATA_PATH, body.toString()).send();
        if (response != null && response.isSuccessful()) {
            synchronized (records) {
                // Removes only the entries that were sent, matched by equals, and leaves anything
                // added while the request was running.
                records.removeAll(sent);
            }
            summaries.clearAll();
        } else {
            // On failure the records and the summaries both stay for the next harvest.
            LOG.warning("harvest data not accepted, kept for the next harvest");
        }
    }

    private void sendPendingScreenshots() {
        if (BrirarenAPM.getContext() == null || !ScreenshotUtil.isNetworkConnected(BrirarenAPM.getContext())) {
            return;
        }
        List<ScreenshotInfo> pending;
        synchronized (ScreenshotUtil.pendingScreenshots) {
            // Copying and clearing happen together under the lock, so each screenshot is taken by
            // only one flush.
            pending = new ArrayList<>(ScreenshotUtil.pendingScreenshots);
            ScreenshotUtil.pendingScreenshots.clear();
        }
        for (ScreenshotInfo screenshot : pending) {
            ScreenshotUtil.sendScreenshot(screenshot);
        }
    }
}
