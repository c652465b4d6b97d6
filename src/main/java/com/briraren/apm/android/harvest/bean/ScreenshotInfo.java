package com.briraren.apm.android.harvest.bean;

import com.google.gson.Gson;

/**
 * One page's screenshot: the day, the page, the screen size and the Base64 JPEG.
 */
public class ScreenshotInfo {
    private final String date;
    private final String page;
    private final int width;
    private final int height;
    private final String data;

    public ScreenshotInfo(String date, String page, int width, int height, String data) {
        this.date = date;
        this.page = page;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    /**
     * The page and the day, as the collector tells screenshots apart.
     */
    public String getId() {
        return page + "@" + date;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
