package com.briraren.apm.android.instrument.webview;

import android.webkit.JavascriptInterface;

import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.util.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The page script's way back into the agent, added to a WebView as "BrirarenWebViewProxy".
 */
public class BrirarenWebViewClientProxy {
	private static final int FIRST_ERROR_STATUS = 400;

	/**
	 * Takes a page's timings for the current summary's key: the injected page is replaced by the
	 * timed one, an error status adds a response, and the summary goes to WebViewSummaryManager.
	 * Ignored when WebView collection is off or the key is not the current summary's.
	 */
	@JavascriptInterface
	public void commitData(String key, String json) {
		WebViewSummary summary = WebViewInjector.getCurrentSummary();
		if (!AgentConfig.getInstance().isWebviewCollect() || summary == null || !summary.key.equals(key)) {
			return;
		}
		try {
			JsonObject pageJson = JsonParser.parseString(json).getAsJsonObject();
			PageData page = new Gson().fromJson(pageJson, PageData.class);
			summary.removePage(page);
			summary.addPage(page);
			JsonElement statusCode = pageJson.get("statusCode");
			if (statusCode != null && statusCode.isJsonPrimitive() && statusCode.getAsInt() >= FIRST_ERROR_STATUS) {
				summary.addResponse(new ResponseInfo(page.url, statusCode.getAsInt()));
			}
			WebViewSummaryManager.getInstance().addSummary(summary);
		} catch (RuntimeException e) {
			LoggerFactory.getLogger().error("Unable to read the page data: " + json, e);
		}
	}
}
