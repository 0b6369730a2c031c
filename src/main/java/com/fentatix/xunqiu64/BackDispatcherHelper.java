/*
 * Wraps the activity's back-invoked dispatcher lookup in a static helper that cannot be
 * instantiated.
 */
package com.fentatix.xunqiu64;

import android.window.OnBackInvokedDispatcher;

final class BackDispatcherHelper {
    private BackDispatcherHelper() {}

    static OnBackInvokedDispatcher getBackDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
