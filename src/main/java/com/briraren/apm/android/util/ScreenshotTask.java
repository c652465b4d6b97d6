/*
 * Runnable that logs and captures one screenshot of an activity, passing the capture date
 * formatted as yyyy-MM-dd in the default time zone, so the record carries only the day.
 */
package com.briraren.apm.android.util;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;

final class ScreenshotTask implements Runnable {
    final String page;
    final Activity activity;
    final Date date;

    ScreenshotTask(String page, Activity activity, Date date) {
        this.page = page;
        this.activity = activity;
        this.date = date;
    }

    @Override
    public void run() {
        ScreenshotUtil.logger.info("startScreen: " + page);
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        ScreenshotUtil.captureScreen(this.activity, this.page, dateformat.format(this.date));
    }
}
