/*
 * Static helpers: a shared Random, reduction of a URL to scheme, host, port and path, a local
 * timestamp string, a WebView script bridge chosen by API level, and a hook that runs a callback
 * from an Activity's layout pass. Apart from the Random, the methods share no state and each can
 * be called alone.
 */
package com.briraren.apm.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.briraren.apm.android.instrument.webview.BrirarenWebViewClientProxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

public class CommonUtil {
    /**
     * One Random, created when the class loads and shared by every caller of getRandom.
     */
    private static final Random random = new Random();

    public static Random getRandom() {
        return random;
    }

    public static String stripQuery(String uriString) {
        if (uriString == null) {
            return null;
        } else {
            URL url;
            try {
                // Any string java.net.URL rejects, such as one with an unknown scheme, makes the
                // method return null, the same as null input.
                url = new URL(uriString);
            } catch (MalformedURLException e) {
                return null;
            }

            StringBuffer stripped = new StringBuffer();
            stripped.append(url.getProtocol()).append("://").append(url.getHost());
            // getPort is -1 when the URL names no port, so a default port is never written out;
            // query, fragment and user info are dropped because only protocol, host, port and path
            // are appended.
            if (url.getPort() != -1) {
                stripped.append(":").append(url.getPort());
            }

            stripped.append(url.getPath());
            return stripped.toString();
        }
    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss.SSS. Calendar.MONTH is zero-based, hence +1.
     */
    public static String formatNow() {
        Calendar cal = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(cal.get(Calendar.YEAR)).append('-');
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
        sb.append('-');
        appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
        sb.append(' ');
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, cal.get(Calendar.MINUTE));
        sb.append(':');
        appendTwoDigits(sb, cal.get(Calendar.SECOND));
        sb.append('.');
        // Milliseconds are padded to three digits: 5 becomes '0' plus "05", giving 005, and 42
        // gives 042.
        if (cal.get(Calendar.MILLISECOND) < 100) {
            sb.append('0');
            appendTwoDigits(sb, cal.get(Calendar.MILLISECOND));
        } else {
            sb.append(Integer.toString(cal.get(Calendar.MILLISECOND)));
        }

        return sb.toString();
    }

    private static void appendTwoDigits(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }

        sb.append(Integer.toString(n));
    }


    /**
     * On API 17 and above, exposes the proxy to page scripts as "BrirarenWebViewProxy". On 11
     * to 16 it only removes searchBoxJavaBridge_, and below 11 it does nothing.
     */
    @SuppressLint("NewApi")
    public static void injectJsBridge(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new BrirarenWebViewClientProxy(), "BrirarenWebViewProxy");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // removeJavascriptInterface exists only from API 11, which is why this branch has a
            // lower bound and the method carries SuppressLint.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }


    /**
     * activity中的View布局初始化完成后回调
     *
     * @param activity
     * @param callback
     */
    public static void onLayoutReady(final Activity activity, final Runnable callback) {
        // The listener goes on the window's content view and is handed to LayoutWatcher with the
        // callback, so the callback runs from a global layout pass and not at once.
        final View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutWatcher(content, callback));
    }

}
