/*
 * Checks with the collector whether the agent should run, and applies the returned module
 * settings. It sends one CollectorRequest and parses a successful body as a
 * HarvestConnectResponse. When that response reports success and carries data, it passes the
 * HarvestConfiguration to BrirarenAPM.initModuleConfig and takes its apm switch. If the result
 * differs from the switch stored in AgentConfig, it posts OPEN_APM or SHUTDOWN_APM to the handler
 * and stores the new value.
 */
package com.briraren.apm.android;

import com.briraren.apm.android.harvest.config.HarvestConfiguration;
import com.briraren.apm.android.harvest.config.HarvestConnectResponse;
import com.briraren.apm.android.harvest.send.CollectorRequest;
import com.briraren.apm.android.harvest.send.CollectorResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

class ApmSwitchTask implements Runnable {
    final BrirarenAPM apm;

    ApmSwitchTask(BrirarenAPM apm) {
        this.apm = apm;
    }

    @Override
    public void run() {
        BrirarenAPM.LOG.info("start to request apm switch");
        CollectorRequest collectorRequest = new CollectorRequest();
        CollectorResponse response = collectorRequest.send();

        // Stays false unless a parsed, successful response carries data that says otherwise. An
        // HTTP failure, a response that reports failure, a null data field or malformed JSON
        // therefore all count as "off", and lead to SHUTDOWN_APM while the stored switch is on.
        boolean apmSwitch = false;

        // With no response at all, the task returns before the comparison, so the stored switch
        // and the running state stay as they were.
        if (response == null) {
            BrirarenAPM.LOG.error("Unable to connect to the Collector.");
            return;
        } else {
            if (response.isSuccessful()) {
                String responseBody = response.getBody();
                Gson gson;

                try {
                    BrirarenAPM.LOG.info("[startAPM]response body:" + responseBody);
                    gson = new GsonBuilder().create();
                    HarvestConnectResponse harvestConnectResponse = gson.fromJson(responseBody, HarvestConnectResponse.class);

                    if (harvestConnectResponse.isSuccess()) {
                        HarvestConfiguration harvestConfiguration = harvestConnectResponse.getData();

                        if (harvestConfiguration != null) {
                            apmSwitch = harvestConfiguration.isApm_switch();
                            BrirarenAPM.initModuleConfig(harvestConfiguration);
                        }
                    }

                } catch (JsonSyntaxException e) {
                    // Unlike the branch below, this one does not return. apmSwitch stays false and
                    // the comparison still runs.
                    BrirarenAPM.LOG.error("Unable to parse collector configuration: " + e.getMessage());
                } catch (Exception exception) {
                    BrirarenAPM.LOG.error("Fail to parse response body", exception);
                    // Any other failure returns without touching the stored switch. For example,
                    // fromJson gives null for an empty body, and the isSuccess call then throws
                    // here.
                    return;
                }
            }
        }

        BrirarenAPM.LOG.info("apm switch:" + apmSwitch);

        // A message is posted only on a change. The stored value is updated whether or not
        // sendEmptyMessage succeeded, so a message that failed to post is not retried on the next
        // run.
        if (apmSwitch != BrirarenAPM.AGENT_CONFIG.isApmSwitch()) {
            boolean sendSuccess = apm.apmSwitchHandler.sendEmptyMessage(apmSwitch ? BrirarenAPM.OPEN_APM : BrirarenAPM.SHUTDOWN_APM);
            BrirarenAPM.LOG.debug("apmSwitchHandler sent massage success: " + sendSuccess);
            BrirarenAPM.AGENT_CONFIG.setApmSwitch(apmSwitch);
        }
    }
}
