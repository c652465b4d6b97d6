/*
 * Stores ANR reports in a key-value file and queues them for upload on the sender's shared
 * executor. A fresh report is written with saveAnr and queued with sendAnr, while uploadCachedAnrs
 * runs at most once per process to queue everything found in the store. The singleton's set of
 * keys already queued stops sendStoredAnrs from sending the same stored entry twice.
 */
package com.briraren.apm.android.anr;

import com.briraren.apm.android.BrirarenAPM;
import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.harvest.bean.AnrInfo;
import com.briraren.apm.android.sender.InstantSender;
import com.briraren.apm.android.sender.InstantSender.MessageType;
import com.briraren.apm.android.util.KeyValueStore;
import com.briraren.apm.android.util.NetworkUtil;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnrReporter {

    private static final Logger LOG = LoggerFactory.getLogger();

    private static final AtomicBoolean uploadStarted = new AtomicBoolean(false);

    private static AnrReporter INSTANCE = new AnrReporter();
    private static ExecutorService executor = InstantSender.getExecutor();
    /**
     * Keys already queued by sendStoredAnrs; held only in memory, so it starts empty in each new
     * process.
     */
    private Set<String> reportedTimestamps = new HashSet<>();

    public static AnrReporter getInstance() {
        return INSTANCE;
    }

    public static void uploadCachedAnrs() {
        // 一次就可以了，是否需要上传缓存下来的 ANR 日志
        if (!uploadStarted.compareAndSet(false, true)) {
            return;
        }

        // 检测网络
        if (NetworkUtil.isNetworkAvailable(BrirarenAPM.getContext())) {
            INSTANCE.sendStoredAnrs();
        } else {
            // The once-only flag is already set at this point, so later calls return early and the
            // cached reports are not retried.
            LOG.warning("Unable to upload cached anr to Briraren - no network");
        }
    }

    public void sendStoredAnrs() {
        if (!AgentConfig.getInstance().isAnrReportEnabled()) {
            return;
        }

        try {
            // 1.首先从本地缓存中获取上次存储的anr信息
            Map<String, String> savedANR = KeyValueStore.readAll(ANR_FILE_NAME);
            // Nothing to send when the store returns no map.
            if (savedANR == null) {
                return;
            }

            Set<Map.Entry<String, String>> anrEntrySet = savedANR.entrySet();
            LOG.verbose("savedANR size : " + anrEntrySet.size());

            for (Map.Entry<String, String> entry : anrEntrySet) {
                //移除保存的anr文件名结尾的最后一个字符
                String timestamp = entry.getKey();
                // An empty stored key makes substring throw; the catch below then ends the whole
                // pass.
                String key = timestamp.substring(0, timestamp.length() - 1);
                String anrInfo = entry.getValue();

                // 已经提交上传的时间戳不再重复上传
                if (reportedTimestamps.contains(key)) {
                    LOG.verbose("Anr has reported, timestamp is " + key);
                    continue;
                }

                InstantSender instantSender =
                        new InstantSender(key, anrInfo, MessageType.ANR, 5);
                executor.execute(instantSender);

                // Recorded after queuing, so later calls skip this key even if the queued send
                // fails.
                reportedTimestamps.add(key);
            }
        } catch (Throwable e) {
            // Catches Throwable, so a failure mid-loop is logged and the remaining entries stay
            // unqueued for this pass.
            LOG.error(
                    "Exception occur while send stored anr",
                    e);
        }
    }

    public void saveAnr(AnrInfo anr) {
        // Null input is ignored; the report is keyed by its id in the same store file that
        // sendStoredAnrs reads.
        if (anr != null) {
            KeyValueStore.save(ANR_FILE_NAME, anr.getId(),
                    anr.toJsonString());
        }
    }

    /**
     * Unlike saveAnr, a null report throws here; the report is queued without touching the store
     * or reportedTimestamps.
     */
    public void sendAnr(AnrInfo anr) {
        InstantSender sender = new InstantSender(
                anr.getId(),
                anr.toJsonString(),
                MessageType.ANR,
                10);
        executor.execute(sender);
    }

    private static final String ANR_FILE_NAME = MessageType.ANR.storeFile;
}
