/*
 * takeScreenshot captures at most one screenshot per page per calendar day and hands it to the
 * collector. It records the call time per page in lastScreenshotDates and, when there was no
 * earlier call or it fell on another day, schedules a ScreenshotTask through
 * CommonUtil.onLayoutReady. The task calls captureScreen, which renders the decor view to a JPEG,
 * Base64-encodes it into a ScreenshotInfo and either sends it through InstantSender or, when
 * isNetworkConnected is false, appends it to pendingScreenshots.
 */
package com.briraren.apm.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.briraren.apm.android.harvest.bean.ScreenshotInfo;
import com.briraren.apm.android.sender.InstantSender;
import com.briraren.apm.android.sender.InstantSender.MessageType;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ScreenshotUtil {
    static final Logger logger = LoggerFactory.getLogger();
    private static final String TAG = ScreenshotUtil.class.getSimpleName();
    private static final int SEND_ATTEMPTS = 3;
    /**
     * Maps each page name to the time of its latest takeScreenshot call, written even when that
     * call is skipped.
     */
    public static ConcurrentHashMap<String, Date> lastScreenshotDates = new ConcurrentHashMap<>();

    // 待发送的截图
    public static List<ScreenshotInfo> pendingScreenshots = new ArrayList<ScreenshotInfo>();

    /**
     * 获取Activity界面的截图
     */
    public static int captureScreen(Activity activity, String page, String date) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Width and height come from the display metrics, not from the captured bitmap.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        View view = activity.getWindow().getDecorView();
        // Enabling and building the drawing cache renders the decor view's current content into
        // the bitmap read next.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        logger.debug("screen width:" + screenWidth + ",height:" + screenHeight);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 40; Base64 NO_WRAP yields a single line with no line breaks, so it fits
        // in a JSON string value.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        String screenData = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        logger.debug("screen data : " + screenData);
        logger.debug("screen data length: " + screenData.length());

        ScreenshotInfo screenshotInfo = new ScreenshotInfo(date, page, screenWidth, screenHeight, screenData);
        // Sent now when connected; otherwise queued in pendingScreenshots for the harvest.
        if (isNetworkConnected(activity)) {
            sendScreenshot(screenshotInfo);
        } else {
            pendingScreenshots.add(screenshotInfo);
        }

        // Always returns 0, whichever branch ran.
        return 0;
    }

    /**
     * Queues the screenshot for sending to the collector now.
     */
    public static void sendScreenshot(ScreenshotInfo screenshotInfo) {
        // The send runs on InstantSender's executor, not on the caller's thread, with
        // SEND_ATTEMPTS, 3, passed as the attempt count.
        InstantSender.getExecutor().execute(new InstantSender(screenshotInfo.getId(),
                screenshotInfo.toJsonString(), MessageType.SCREENSHOT, SEND_ATTEMPTS));
    }

    public static void takeScreenshot(Activity activity, String page) {
        Date currentDate = new Date();
        // put stores the new time and returns the previous one in a single step. Example: calls at
        // 09:00 and 15:00 on one day make the second see 09:00, so it is skipped; the next day's
        // first call sees yesterday and captures.
        Date lastDate = lastScreenshotDates.put(page, currentDate);
        if (lastDate != null && isSameDay(currentDate, lastDate)) {
            logger.debug("in the same date. don't need to take screen shot");
            return;
        }
        Runnable runnable = new ScreenshotTask(page, activity, currentDate);
        // The capture waits for a layout pass of the activity's content view.
        CommonUtil.onLayoutReady(activity, runnable);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A UMTS telephony network type also counts as connected, even without an active connected
        // network.
        return (connMan.getActiveNetworkInfo() != null && connMan.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS;
    }

    private static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        // Fields come from Calendar in the default time zone and all three must match, so the same
        // day-of-month in different months is not the same day.
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return (sameYear && sameMonth && sameDay);
    }

    public static void main(String[] args) {
        Date now1 = new Date();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Date now2 = new Date();
        System.out.println(now1.before(now2));
        System.out.println(now1.after(now2));
        System.out.println("is the same day:" + isSameDay(now1, now2));
    }
}
