package com.briraren.apm.android.util;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs the callback once, on the view's first global layout, and unregisters itself first.
 */
class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    final View view;
    final Runnable callback;

    LayoutWatcher(View view, Runnable callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        callback.run();
    }
}
