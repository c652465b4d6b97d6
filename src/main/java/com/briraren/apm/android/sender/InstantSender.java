/*
 * Each instance is a Runnable. getExecutor exposes one single-thread executor, so tasks submitted
 * there run one at a time in order. run builds a path from the lower-cased type name and the
 * URL-encoded key, then posts through CollectorRequest until a 2xx answer comes or the attempts
 * run out. On success, types with a store file have the saved entry removed; SCREENSHOT has none.
 */
package com.briraren.apm.android.sender;

import com.briraren.apm.android.harvest.send.CollectorRequest;
import com.briraren.apm.android.harvest.send.CollectorResponse;
import com.briraren.apm.android.util.HarmonyThreadFactory;
import com.briraren.apm.android.util.KeyValueStore;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts one ANR, crash or screenshot to /apm/&lt;type&gt; right away, trying up to the given number
 * of times a second apart. Once the collector accepts it, its stored copy is removed.
 */
public class InstantSender implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final long RETRY_DELAY_MS = 1000;
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(new HarmonyThreadFactory("InstantSender"));

    public enum MessageType {
        ANR("BrirarenAnr"), CRASH("BrirarenCrash"), SCREENSHOT(null);

        /**
         * The KeyValueStore file that keeps unsent items of this type, or null.
         */
        public final String storeFile;

        MessageType(String storeFile) {
            this.storeFile = storeFile;
        }
    }

    private final String key;
    private final String body;
    private final MessageType type;
    /**
     * With 0 or fewer attempts the loop never runs and only the give-up message is logged.
     */
    private final int attempts;

    public InstantSender(String key, String body, MessageType type, int attempts) {
        this.key = key;
        this.body = body;
        this.type = type;
        this.attempts = attempts;
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    @Override
    public void run() {
        String path;
        try {
            // CRASH with key "a b" gives "/apm/crash?id=a+b". Locale.US keeps the lower-casing the
            // same on any device locale. UTF-8 support is guaranteed by Java, so the catch is not
            // expected to run.
            path = "/apm/" + type.name().toLowerCase(Locale.US) + "?id=" + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (int attempt = 1; attempt <= attempts; attempt++) {
            CollectorResponse response = new CollectorRequest(path, body).send();
            // A null response (collector unreachable or no address) and a non-2xx status both
            // count as a failed attempt.
            if (response != null && response.isSuccessful()) {
                if (type.storeFile != null) {
                    // remove appends the same marker that save added, so this key must be the one
                    // passed to save.
                    KeyValueStore.remove(type.storeFile, key);
                }
                return;
            }
            // No sleep follows the last attempt, so n attempts include at most n−1 one-second
            // waits.
            if (attempt < attempts) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops without logging the give-up message.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        LOG.error("Gave up sending " + type + " " + key + " after " + attempts + " attempts.");
    }
}
