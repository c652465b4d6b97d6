/*
 * Drives the agent's crash and ANR paths end to end against a local TestCollector. It covers
 * handled errors reported through BrirarenAPM, ANRs the watchdog finds in the activity manager's
 * error-state list, cached reports uploaded at start, the sender's attempt limit, and how network
 * exceptions map to error codes. Each test starts from TestAgent.reset bound to its own collector,
 * and the shadow's static error list is cleared so a test sees only the ANRs it sets. Pending
 * reports sit in the KeyValueStore files "BrirarenCrash" and "BrirarenAnr". Tests poll those files
 * until they are empty to confirm that a report was removed once the collector accepted it.
 */
package com.briraren.apm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.app.Application;

import com.briraren.apm.android.anr.AnrReporter;
import com.briraren.apm.android.anr.AnrWatchDog;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.HarvestManager;
import com.briraren.apm.android.sender.InstantSender;
import com.briraren.apm.android.sender.InstantSender.MessageType;
import com.briraren.apm.android.util.ExceptionHelper;
import com.briraren.apm.android.util.KeyValueStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ErrorReportingTest.ShadowErrorStateActivityManager.class)
public class ErrorReportingTest {
    /**
     * An ANR text laid out like the system's report. The detection test expects ".MainActivity" as
     * the class, the Reason line as the reason, and the whole-number part of each CPU percentage
     * (12.7 gives 12, 7.3 gives 7) to be parsed out of it.
     */
    private static final String ANR_REPORT = "ANR in com.briraren.apm.android (com.briraren.apm.android/.MainActivity)\n"
            + "PID: 0\n"
            + "Reason: Input dispatching timed out (no focused window)\n"
            + "CPU usage from 5000ms to 0ms ago:\n  12.7% 0/com.briraren.apm.android: 10% user\n"
            + "CPU usage from 20ms to 500ms later:\n  7.3% 0/com.briraren.apm.android: 5% user\n";

    /**
     * Gives the system's list of processes in an error state, which Robolectric does not shadow.
     */
    @Implements(ActivityManager.class)
    public static class ShadowErrorStateActivityManager extends ShadowActivityManager {
        /**
         * Volatile because the watchdog thread reads it while the test thread assigns it; setUp
         * puts it back to null before each test.
         */
        static volatile List<ProcessErrorStateInfo> errors;

        @Implementation
        protected List<ProcessErrorStateInfo> getProcessesInErrorState() {
            // Null here matches the platform method's result when no process is in an error state.
            return errors;
        }
    }

    private TestCollector collector;
    private Application app;

    /**
     * The collector is created first because reset needs its free port to bind the agent's
     * collector address.
     */
    @Before
    public void setUp() throws Exception {
        collector = new TestCollector();
        app = RuntimeEnvironment.getApplication();
        TestAgent.reset(app).withToken("token-1").usingCollectorAddress(collector.address());
        ShadowErrorStateActivityManager.errors = null;
    }

    /**
     * The harvest is stopped before the server closes, since tests that start AndroidAgentImpl
     * leave a periodic harvest running that would otherwise carry into the next test.
     */
    @After
    public void tearDown() {
        HarvestManager.getInstance().stop();
        collector.close();
    }

    /**
     * Builds an entry as the system would list it: NOT_RESPONDING, the given pid, and the report
     * as longMsg.
     */
    private static ProcessErrorStateInfo notResponding(int pid, String report) {
        ProcessErrorStateInfo info = new ProcessErrorStateInfo();
        info.condition = ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = pid;
        info.longMsg = report;
        return info;
    }

    /**
     * Polls every 20 ms for up to 5 s until readAll gives null for the file. The result comes from
     * a final read after the loop, so it is true only if the file is empty at that point.
     */
    private static boolean awaitRemoved(String file) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (KeyValueStore.readAll(file) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return KeyValueStore.readAll(file) == null;
    }

    /**
     * With crash collection on and a 2-frame cap, a handled error must reach /apm/crash with its
     * details and custom info, and then leave the store.
     */
    @Test
    public void reportedErrorIsSentWithCustomInfoAndThenUnstored() throws Exception {
        AgentConfig.getInstance().setCrashCollect(true);
        AgentConfig.getInstance().setMaxCrashTraceCount(2);
        BrirarenAPM.setCrashAndAnrCustomInfo(Collections.<String, Object>singletonMap("user", "u-7"));

        BrirarenAPM.reportError(new IllegalStateException("boom"));

        TestCollector.Request request = collector.await("/apm/crash", 5000);
        assertNotNull(request);
        JsonObject crash = JsonParser.parseString(request.body).getAsJsonObject();
        // The query must carry the token and the same id as the body, so the two ids have to
        // agree.
        assertTrue(request.query.startsWith("token=token-1&id=" + crash.get("id").getAsString()));
        assertEquals("java.lang.IllegalStateException", crash.get("exceptionName").getAsString());
        assertEquals("boom", crash.get("message").getAsString());
        assertEquals(Thread.currentThread().getName(), crash.get("threadName").getAsString());
        assertTrue(crash.get("handled").getAsBoolean());
        // Two frames because setMaxCrashTraceCount(2) trims the trace.
        assertEquals(2, crash.getAsJsonArray("stackTrace").size());
        // Custom info is sent as a JSON string field, not as a nested object.
        assertEquals("{\"user\":\"u-7\"}", crash.get("customInfo").getAsString());
        assertTrue(awaitRemoved("BrirarenCrash"));
    }

    /**
     * Crash collection stays at its reset default here, and the test expects that default to store
     * and send nothing.
     */
    @Test
    public void crashCollectionOffStoresAndSendsNothing() throws Exception {
        BrirarenAPM.reportError(new IllegalStateException("boom"));

        // A fixed wait gives any background store or send time to happen, since the absence of an
        // event cannot be awaited.
        Thread.sleep(300);
        assertNull(KeyValueStore.readAll("BrirarenCrash"));
        assertEquals(0, collector.requests.size());
    }

    @Test
    public void agentDetectsAnAnrAndUploadsTheCachedOnes() throws Exception {
        AgentConfig.getInstance().setAnrCollect(true);
        AgentConfig.getInstance().setMaxAnrTraceCount(1);
        BrirarenAPM.setCrashAndAnrCustomInfo(Collections.<String, Object>singletonMap("user", "u-7"));
        // A cached ANR under key 1000 must be uploaded as is, using its key as the id in the
        // query.
        KeyValueStore.save("BrirarenAnr", "1000", "{\"cached\":true}");
        // The entry carries this process's pid, so the watchdog treats it as an ANR of its own.
        ShadowErrorStateActivityManager.errors = Collections.singletonList(notResponding(android.os.Process.myPid(), ANR_REPORT));

        AndroidAgentImpl agent = new AndroidAgentImpl(app);
        agent.start();

        TestCollector.Request cached = collector.await("/apm/anr", 5000);
        assertEquals("token=token-1&id=1000", cached.query);
        assertEquals("{\"cached\":true}", cached.body);
        // The collector is counted here because await returns only the first /apm/anr request,
        // which is the cached one; up to 8 s is allowed for detection.
        long end = System.currentTimeMillis() + 8000;
        while (collector.count("/apm/anr") < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        agent.stop();
        assertEquals(2, collector.count("/apm/anr"));
        // The last request is the freshly detected ANR, because the cached one was sent first.
        JsonObject anr = JsonParser.parseString(collector.requests.get(collector.requests.size() - 1).body).getAsJsonObject();
        assertEquals(".MainActivity", anr.get("className").getAsString());
        assertEquals("Input dispatching timed out (no focused window)", anr.get("reason").getAsString());
        assertEquals(12, anr.get("cpuUsageBefore").getAsInt());
        assertEquals(7, anr.get("cpuUsageAfter").getAsInt());
        assertEquals("{\"user\":\"u-7\"}", anr.get("customInfo").getAsString());
        assertEquals("INPUT_DISPATCHING_TIMED_OUT", anr.get("cause").getAsString());
        String stackTrace = anr.get("stackTrace").getAsString();
        // With setMaxAnrTraceCount(1), the trace must contain frame lines, but no two frame lines
        // may come one after the other.
        assertTrue(stackTrace, stackTrace.contains("\n\tat "));
        assertFalse(stackTrace, stackTrace.matches("(?s).*\tat [^\n]*\n\tat .*"));
        assertTrue(awaitRemoved("BrirarenAnr"));
    }

    /**
     * Neither a NOT_RESPONDING entry for another pid nor a report without a Reason line may be
     * stored; each watchdog runs for 2 s before the store is checked.
     */
    @Test
    public void anrOfAnotherProcessOrWithoutReasonIsNotStored() throws Exception {
        AgentConfig.getInstance().setCollectorAddress("127.0.0.1:1");
        ShadowErrorStateActivityManager.errors = Collections.singletonList(notResponding(android.os.Process.myPid() + 1, ANR_REPORT));
        AnrWatchDog otherProcess = new AnrWatchDog(app);
        otherProcess.start();
        Thread.sleep(2000);
        otherProcess.interrupt();
        assertNull(KeyValueStore.readAll("BrirarenAnr"));

        // Same pid as this process, but the report has only the "ANR in" line and no Reason.
        ShadowErrorStateActivityManager.errors = Collections.singletonList(notResponding(android.os.Process.myPid(), "ANR in com.briraren.apm.android\n"));
        AnrWatchDog noReason = new AnrWatchDog(app);
        noReason.start();
        Thread.sleep(2000);
        noReason.interrupt();
        assertNull(KeyValueStore.readAll("BrirarenAnr"));
    }

    /**
     * Once a cached ANR has been accepted and removed, a later upload after a full reset must not
     * send it again; the count stays at 1.
     */
    @Test
    public void acceptedCachedAnrIsNotSentAgainAtTheNextStart() throws Exception {
        AgentConfig.getInstance().setAnrCollect(true);
        KeyValueStore.save("BrirarenAnr", "2000", "{}");
        AnrReporter.uploadCachedAnrs();
        assertNotNull(collector.await("/apm/anr", 5000));
        assertTrue(awaitRemoved("BrirarenAnr"));

        // reset clears uploadStarted and reportedTimestamps, so only the store removal can keep
        // the second upload from resending.
        TestAgent.reset(app).withToken("token-1").usingCollectorAddress(collector.address());
        AgentConfig.getInstance().setAnrCollect(true);
        AnrReporter.uploadCachedAnrs();
        Thread.sleep(300);
        assertEquals(1, collector.count("/apm/anr"));
    }

    /**
     * With every answer at 503, the sender makes exactly its given number of attempts, 2, and
     * leaves the stored copy in place.
     */
    @Test
    public void senderGivesUpAfterItsAttemptsAndKeepsTheStoredCopy() {
        collector.status = 503;
        KeyValueStore.save("BrirarenCrash", "c-1", "{}");

        // run() is called on the test thread, so both attempts have finished before the counts are
        // checked.
        new InstantSender("c-1", "{}", MessageType.CRASH, 2).run();

        assertEquals(2, collector.count("/apm/crash"));
        assertNotNull(KeyValueStore.readAll("BrirarenCrash"));
    }

    @Test
    public void networkErrorsMapToCodesAndOthersGoOutInTheNextHarvest() throws Exception {
        // The four network failures map to their own negative codes and post nothing by
        // themselves, as the following check on the request list confirms.
        assertEquals(-1006, ExceptionHelper.toErrorCode(new UnknownHostException()));
        assertEquals(-1001, ExceptionHelper.toErrorCode(new SocketTimeoutException()));
        assertEquals(-1004, ExceptionHelper.toErrorCode(new ConnectException()));
        assertEquals(-1200, ExceptionHelper.toErrorCode(new SSLException("handshake")));
        assertEquals(0, collector.requests.size());

        // Any other exception gives -1 and is expected as a record in the first harvest.
        assertEquals(-1, ExceptionHelper.toErrorCode(new IOException("disk full")));
        // A period of 1 makes the harvest come within the 5 s wait.
        AgentConfig.getInstance().setDataReportPeriod(1);
        new AndroidAgentImpl(app).start();

        TestCollector.Request data = collector.await("/apm/data", 5000);
        assertNotNull(data);
        // Record fields: simple class name, full class name, message, then the class that called
        // toErrorCode.
        JsonArray record = JsonParser.parseString(data.body).getAsJsonObject().getAsJsonArray("records").get(0).getAsJsonArray();
        assertEquals("IOException", record.get(0).getAsString());
        assertEquals("java.io.IOException", record.get(1).getAsString());
        assertEquals("disk full", record.get(2).getAsString());
        assertEquals(ErrorReportingTest.class.getName(), record.get(3).getAsString());
    }
}
