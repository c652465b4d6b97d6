package com.briraren.apm.android.harvest.send;

/**
 * The collector's HTTP status and body.
 */
public class CollectorResponse {
    private final int statusCode;
    private final String body;

    public CollectorResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getBody() {
        return body;
    }
}
