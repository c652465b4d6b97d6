/*
 * Stand-in for the WebView of Tencent's X5 browser engine, which is not served by any package
 * registry and is not rebuilt here. It is the platform WebView under the X5 class name, so that
 * WebViewInjector's X5 overload compiles and runs.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }
}
