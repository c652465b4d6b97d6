package com.briraren.apm.android.harvest.config;

/**
 * The collector's answer to GET /apm/config, read by Gson.
 */
public class HarvestConnectResponse {
    private boolean success;
    private HarvestConfiguration data;

    public boolean isSuccess() {
        return success;
    }

    public HarvestConfiguration getData() {
        return data;
    }
}
