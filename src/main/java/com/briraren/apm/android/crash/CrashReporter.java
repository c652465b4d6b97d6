package com.briraren.apm.android.crash;

import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.bean.Crash;
import com.briraren.apm.android.sender.InstantSender;
import com.briraren.apm.android.sender.InstantSender.MessageType;
import com.briraren.apm.android.util.KeyValueStore;

/**
 * Stores and sends crashes while the collector's configuration has crash collection on.
 */
public class CrashReporter {
    private static final int SEND_ATTEMPTS = 5;
    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /**
     * save stores the crash until the collector accepts it; send queues it for sending now.
     */
    public void report(Crash crash, boolean save, boolean send) {
        if (!AgentConfig.getInstance().isCrashCollect()) {
            return;
        }
        String json = crash.toJsonString();
        if (save) {
            KeyValueStore.save(MessageType.CRASH.storeFile, crash.getId(), json);
        }
        if (send) {
            InstantSender.getExecutor().execute(new InstantSender(crash.getId(), json, MessageType.CRASH, SEND_ATTEMPTS));
        }
    }
}
