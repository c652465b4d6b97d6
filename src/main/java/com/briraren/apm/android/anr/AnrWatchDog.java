/*
 * Thread that detects a stalled main thread and turns the system's not-responding report for this
 * process into an AnrInfo that is saved and sent. Each loop adds the sleep interval to tickCounter
 * and posts ResetWatchdogTask to the main looper only when the counter was zero; a counter still
 * non-zero after the sleep means the main thread has not run that task. A stalled loop asks
 * ActivityManager for a not-responding process and parses its report only when the pid is this
 * process's. pause and resumeWatchDog share this object's monitor with the loop, which waits after
 * each sleep while paused.
 */
package com.briraren.apm.android.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briraren.apm.android.BrirarenAPM;
import com.briraren.apm.android.harvest.bean.AnrInfo;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrWatchDog extends Thread {
    private static final String TAG = "ANRWatchDog";
    private final static Logger LOG = LoggerFactory.getLogger();
    private static final int DEFAULT_TIMEOUT_MS = 1500;
    /**
     * With a 1500 ms interval the check near 3000 ms falls 1500 ms after the one near 1500 ms and
     * is skipped, so the next one runs near 4500 ms.
     */
    private static final long REPORT_INTERVAL_MS = 2000;
    private long lastReportTime = 0L;
    private static final IntervalPolicy DEFAULT_POLICY = new NoDelayPolicy();
    private static final InterruptHandler DEFAULT_INTERRUPT_HANDLER = new LoggingInterruptHandler();
    private final int timeoutMs;
    private InterruptHandler interruptHandler = DEFAULT_INTERRUPT_HANDLER;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean reportPending = false;
    private boolean ignoreDebugger = false;

    private IntervalPolicy intervalPolicy = DEFAULT_POLICY;
    /**
     * Both flags are written from the main thread by ResetWatchdogTask and read here, hence
     * volatile or atomic, so a reset is never lost to this thread's addition.
     */
    final AtomicLong tickCounter = new AtomicLong();
    volatile boolean anrDetected = false;
    /**
     * Guarded by this object's monitor: read in run, written by pause and resumeWatchDog.
     */
    private boolean paused = false;
    private final Runnable resetTask = new ResetWatchdogTask(this);

    public AnrWatchDog(Context context) {
        this(DEFAULT_TIMEOUT_MS);
        this.context = context;
    }

    /**
     * Leaves context null, so every check throws inside checkForAnr's try and is only logged.
     */
    public AnrWatchDog(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }


    @Override
    public void run() {
        setName("ANR-WatchDog");

        long interval = timeoutMs;
        while (!isInterrupted()) {
            // Post only when the last reset has run, so at most one reset task is queued.
            // Counts the milliseconds the main thread has left unanswered, e.g. 1500, then 3000.
            boolean needPost = tickCounter.getAndAdd(interval) == 0;
            if (needPost) {
                mainHandler.post(resetTask);
            }
            try {
                // An interrupt during this sleep ends run through the interrupt handler; one
                // arriving elsewhere is caught by the loop condition.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                interruptHandler.onInterrupted(e);
                return;
            }

            // Waits here after the sleep and before any check while paused; resumeWatchDog's
            // notify wakes it.
            synchronized (this) {
                while (paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            LOG.debug("ANRWatchdogEx");
            // A non-zero counter means the reset task has not run since it was posted; anrDetected
            // suppresses repeat checks until it does.
            if (tickCounter.get() != 0 && !anrDetected) {
                LOG.debug("ANRWatchdogEx111");
                // The main thread has not handled input event for more than the ANR Timeout
                // value
                if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                    Log.w("ANRWatchdog", "An ANR was detected but ignored because the debugger is connected (you can"
                            + " prevent this with setIgnoreDebugger(true))");
                    // Counted as detected so later loops skip checking until the main thread runs
                    // the reset task again.
                    anrDetected = true;
                    continue;
                }

                // NoDelayPolicy always gives 0, so every stalled loop checks at once; a positive
                // delay instead becomes the next sleep length.
                interval = intervalPolicy.computeDelay(tickCounter.get());
                if (interval <= 0) {
                    interval = timeoutMs;
                    checkForAnr();
                }
            } else {
                reportPending = false;
            }
        }
    }

    /**
     * 检测当前进程是否发生 Anr，两次检测至少间隔 REPORT_INTERVAL_MS
     */
    private void checkForAnr() {

        try {
            long now = System.currentTimeMillis();
            if (now - lastReportTime < REPORT_INTERVAL_MS) {
                return;
            }
            // Stamped before the lookup, so a check that fails or finds nothing still counts
            // toward the throttle.
            lastReportTime = now;

            // 2000 here is a retry count for findErrorProcess, not milliseconds.
            ActivityManager.ProcessErrorStateInfo errorProcess = findErrorProcess(context, 2000);
            if (null == errorProcess) {
                if (!reportPending) {
                    return;
                }
            } else {
                // 只处理本进程的 anr
                if (errorProcess.pid == android.os.Process.myPid()) {

                    // A null result from a failed parse is dropped by recordAnr, yet anrDetected
                    // is still set.
                    AnrInfo anr = parseAnrReport(errorProcess.longMsg);

                    LOG.info(errorProcess.longMsg);
                    anrDetected = true;
                    recordAnr(anr);
                }

            }
        } catch (Throwable throwable) {
            LOG.info("handle anr error  " + throwable.getMessage());
        }
    }

    /**
     * Extracts fields from the system's long not-responding message with regexes and then attaches
     * all thread stacks; any exception makes it return null.
     */
    private AnrInfo parseAnrReport(String longMsg) {
        AnrInfo anr = new AnrInfo();
        String packageName = context.getPackageName();

        try {
            // Group 2 is the component after packageName and a slash, ending before an optional
            // closing parenthesis and one to three newline, space or colon characters; the package
            // name is inserted unquoted, so its dots match any character.
            String componentNamePattern = "(" + packageName + "/([A-Za-z0-9_.$]*)\\){0,1}[\n\\s:]{1,3})";
            Pattern pattern = Pattern.compile(componentNamePattern);
            Matcher matcher = pattern.matcher(longMsg);
            if (matcher.find()) {
                anr.setClassName(matcher.group(2));
            }

            componentNamePattern = "[Rr]eason: (.*)\n";
            pattern = Pattern.compile(componentNamePattern);
            matcher = pattern.matcher(longMsg);
            if (matcher.find()) {
                anr.setReason(matcher.group(1));
            }
            String reason = anr.getReason();

            // The message is everything before the first Reason: plus the parsed reason; when
            // Reason: is absent or at index 0 the message stays unset.
            int idx = longMsg.indexOf("Reason:");
            if (idx > 0) {
                anr.setMessage(longMsg.substring(0, idx) + anr.getReason());
            }
            // These checks are not exclusive and later ones overwrite earlier ones, so a reason
            // containing both Service and Input dispatching timed out ends as
            // INPUT_DISPATCHING_TIMED_OUT.
            if (reason.contains("Broadcast")) {
                anr.setCause("BROADCAST_OF_INTENT");
            }

            if (reason.contains("Service")) {
                anr.setCause("SERVICE_TIMEOUT");
            }
            if (reason.contains("ContentProvider")) {
                anr.setCause("CONTENT_PROVIDER_TIMEOUT");
            }
            if (reason.contains("Input dispatching timed out")) {
                anr.setCause("INPUT_DISPATCHING_TIMED_OUT");
            }


            // Group 2 is up to five digits or dots at the start of the line after the first CPU
            // usage line containing ago.
            String cpuUsageBeforePattern = "(CPU usage.*ago.*\n\\s*([0-9.]{0,5})%)";

            int cpuUsageBefore = parseCpuUsage(cpuUsageBeforePattern, longMsg);
            anr.setCpuUsageBefore(cpuUsageBefore);

            String cpuUsageAfterPattern = "(CPU usage.*later.*\n\\s*([0-9.]{0,5})%)";

            int cpuUsageAfter = parseCpuUsage(cpuUsageAfterPattern, longMsg);
            anr.setCpuUsageAfter(cpuUsageAfter);
            // Passing true skips the per-thread scan, so className and message come only from the
            // regexes above.
            return attachStackTraces(true, anr);
        } catch (Exception e) {
            LOG.error("patternFilter anr object or anr reason failed!", e);
            return null;
        }
    }


    /**
     * Stamps the time if unset and stores a formatted dump of all thread stacks as the stack trace.
     */
    private AnrInfo attachStackTraces(boolean mainOnly, AnrInfo anr) {
        if (anr.getTimestamp() == 0) {
            anr.setTimestamp(System.currentTimeMillis());
        }

        Map<Thread, StackTraceElement[]> stackTraceElements = Thread.getAllStackTraces();
        String stackTrace = anr.formatStackTraces(stackTraceElements);
        anr.setStackTrace(stackTrace);

        // Takes the first segment after the package in the first frame naming it; e.g. package
        // com.example.app and frame com.example.app.ui.Main.run(Main.java:9) give afterPackage
        // ui.Main.run(Main.java:9) and className com.example.app.ui.
        if (!mainOnly) {
            Thread mainThread = Looper.getMainLooper().getThread();


            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                if (entry.getKey() == mainThread || (entry.getKey().getName().startsWith("") && entry.getValue().length > 0)) {
                    String packageName = BrirarenAPM.getContext().getPackageName();
                    StackTraceElement[] stes = entry.getValue();
                    for (StackTraceElement ste : stes) {
                        final String stack = ste.toString();
                        if (stack.contains(packageName)) {
                            anr.setCause(stack);

                            String afterPackage = stack.substring(stack.indexOf(packageName) + packageName.length() + 1);
                            String simpleClassName = afterPackage.substring(0, afterPackage.indexOf("."));
                            final String className = packageName + "." + simpleClassName;
                            anr.setClassName(className);
                            anr.setMessage("ANR in " + className);
                            break;
                        }
                    }
                }
            }
        }

        return anr;
    }


    private static int parseCpuUsage(String pattern, String source) {
        Pattern cpuUsagePattern = Pattern.compile(pattern);
        Matcher cpuUsageMatcher = cpuUsagePattern.matcher(source);
        int cpuUsage = 0;
        if (cpuUsageMatcher.find()) {
            try {
                // Truncates toward zero, e.g. 37.9 gives 37; the group can be empty, since it
                // allows zero characters.
                cpuUsage = (int) Double.parseDouble(cpuUsageMatcher.group(2));
            } catch (Exception ex) {
                // 无法解析时按 0 处理
            }
        }
        return cpuUsage;
    }

    /**
     * 找到当前处于无响应状态的进程
     *
     * @param context 上下文
     * @param maxRetries 最大重试次数
     * @return ProcessErrorStateInfo
     */
    private ActivityManager.ProcessErrorStateInfo findErrorProcess(Context context, long maxRetries) {

        maxRetries = maxRetries < 0 ? 0 : maxRetries;

        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        // Polls up to maxRetries + 1 times back to back with no sleep.
        int tries = 0;
        while (true) {
            List<ActivityManager.ProcessErrorStateInfo> procs = am.getProcessesInErrorState();
            if (procs != null) {
                for (ActivityManager.ProcessErrorStateInfo proc : procs) {
                    // Returns the first not-responding process in the list, which may belong to
                    // another app; checkForAnr filters by pid.
                    if (proc.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        return proc;
                    }
                }
            }

            // Post-increment: with maxRetries 0 the first pass compares 0 >= 0 and stops after one
            // query.
            if (tries++ >= maxRetries) {
                break;
            }
        }
        return null;
    }

    /**
     * Null input or reporter is ignored; a zero timestamp is replaced with the current time before
     * the report is stored and then queued for sending.
     */
    public void recordAnr(AnrInfo anr) {
        AnrReporter anrReporter = AnrReporter.getInstance();
        if (null == anrReporter || null == anr) {
            return;
        }

        try {
            if (anr.getTimestamp() == 0) {
                anr.setTimestamp(System.currentTimeMillis());
            }

            // Written to the store before the send is queued, so the stored copy exists even if
            // sendAnr throws.
            anrReporter.saveAnr(anr);
            anrReporter.sendAnr(anr);
        } catch (Exception e) {
            LOG.error("anr stored failed.", e);
        }
    }

    /**
     * Takes effect at the loop's next post-sleep check; a check already under way still completes.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resumeWatchDog() {
        paused = false;
        notify();
    }
}
