/*
 * Injects a bundled JavaScript asset into a WebView page and starts a new page summary for it.
 * Both inject overloads, one for android.webkit.WebView and one for the com.tencent.smtt.sdk
 * WebView, take the same steps. Each reads the asset, Base64-encodes it and loads it through a
 * javascript: URL. It then builds a key from the host Activity and replaces the shared static
 * currentSummary with a fresh one that holds the page URL. Finally it calls the page function
 * _hcapm_invoke_java_commit_data with that key, so each call discards the summary left by the
 * previous one.
 */
package com.briraren.apm.android.instrument.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class WebViewInjector {
	/**
	 * The %s slot receives Base64 text. The page decodes it with window.atob and sets it as the
	 * body of a new script element appended to head, so the asset runs without a separate file
	 * request.
	 */
	private static final String INJECT_SCRIPT_TEMPLATE = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = window.atob('%s');parent.appendChild(script);})()";
	private static final String SESSION_RECORD_SCRIPT = "<script type=\"text/javascript\">var HC_Commands=HC_Commands?HC_Commands:[];var masterIp=\"tenant\", serviceIp=\"tenant\"; (function(){function b(){if(void 0==document.getElementById(\"__hcssrdscpt\")){var a=document.createElement(\"script\");a.type=\"text/javascript\";a.id=\"__hcssrdscpt\";a.src=\"https://apm.example/mousestats/gulp-build/sessionrecord-b.js?\"+Math.floor((new Date).getTime()/6E5);a.async=!0;a.defer=!0;(document.getElementsByTagName(\"head\")[0]||document.getElementsByTagName(\"body\")[0]).appendChild(a)}}window.attachEvent?window.attachEvent(\"onload\",b):window.addEventListener(\"load\", b,!1);\"complete\"===document.readyState&&b()})(); </script>";
	/**
	 * Shared by both inject overloads and read through getCurrentSummary; only the summary from
	 * the most recent inject call is reachable here.
	 */
	private static WebViewSummary currentSummary;

	public static WebViewSummary getCurrentSummary() {
		return currentSummary;
	}

	@TargetApi(8)
	public static void inject(WebView webView, String url) {
		if (webView == null) {
            return;
        }

		Context context = webView.getContext();
		if (context == null) {
            return;
        }

		String encodedScript = loadInjectScript(context);
		// The script URL is loaded before the commit call below, so the two javascript: URLs reach
		// the WebView in that order.
		webView.loadUrl(String.format(INJECT_SCRIPT_TEMPLATE, encodedScript));

		// The same key names the new summary and is passed to the page in the commit call.
		String key = buildSessionId(context);
		currentSummary = new WebViewSummary(key);
		PageData pageData = new PageData();
		pageData.setUrl(url);
		currentSummary.addPage(pageData);

		webView.loadUrl("javascript:_hcapm_invoke_java_commit_data('" + key + "')");
		LoggerFactory.getLogger().error("\" insert  and invoke succeed !\"");
	}

	/**
	 * Repeats the android.webkit overload step for step for the com.tencent.smtt.sdk WebView type,
	 * so a change to one overload needs mirroring in the other.
	 */
	public static void inject(com.tencent.smtt.sdk.WebView tencentWebView, String url) {
		if (tencentWebView == null) {
			return;
		}

		Context context = tencentWebView.getContext();
		if (context == null) {
			return;
		}

		String encodedScript = loadInjectScript(context);
		tencentWebView.loadUrl(String.format(INJECT_SCRIPT_TEMPLATE, encodedScript));

		String key = buildSessionId(context);
		currentSummary = new WebViewSummary(key);
		PageData pageData = new PageData();
		pageData.setUrl(url);
		currentSummary.addPage(pageData);

		tencentWebView.loadUrl("javascript:_hcapm_invoke_java_commit_data('" + key + "')");
		LoggerFactory.getLogger().error("\" insert  and invoke succeed !\"");
	}

	/**
	 * Yields "WebView@" plus the Activity's simple class name, so a MainActivity context gives
	 * "WebView@MainActivity". Any other context, such as an application context, gives the literal
	 * text "null", so all such WebViews share one key.
	 */
	private static String buildSessionId(Context context) {
		String sessionId = "null";
		if (context == null) {
            return sessionId;
        }

		if (context instanceof Activity) {
            return "WebView@" + ((Activity) context).getClass().getSimpleName();
        }

		return sessionId;
	}

	/**
	 * Returns the Base64 text of the asset briraren/hcapm_webview.js. It returns null when the
	 * context is null, when the asset is absent from the briraren folder listing, or when reading
	 * throws an IOException.
	 */
	private static String loadInjectScript(Context context) {
		if (context == null) {
            return null;
        }

		String injectedCode = null;
		String injectScriptFile = "briraren/hcapm_webview.js";
		InputStream in = null;
		try {
			String[] assetNames = context.getResources().getAssets().list("briraren");
			// Checking the folder listing first turns a missing asset into a logged null return
			// rather than an exception from open.
			if (!Arrays.asList(assetNames).contains("hcapm_webview.js")) {
				LoggerFactory.getLogger().error("injectScriptFile is null");
				return null;
			}
			in = context.getAssets().open(injectScriptFile);
			// The buffer is sized from available() and filled by a single read call.
			int size = in.available();

			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			// Line breaks would end the JavaScript string literal in the template.
			injectedCode = Base64.encodeToString(buffer, Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return injectedCode;
	}
}
