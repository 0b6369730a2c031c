package com.fentatix.xunqiu64.util;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Runs a task off the main thread and hands its result, or its failure message, back on the UI
 * thread. Nothing is delivered once the activity is finishing or destroyed.
 */
public final class AsyncRunner {
    private AsyncRunner() {}

    public interface Task<T> {
        T run() throws Exception;
    }

    public interface Ok<T> {
        void onOk(T value);
    }

    public interface Fail {
        void onFail(String message);
    }

    public interface JsonOk {
        void onOk(JSONObject json);
    }

    public interface JsonOkInSlot {
        void onOk(LinearLayout slot, JSONObject json);
    }

    public static <T> void run(Activity activity, Task<T> task, Ok<T> ok, Fail fail) {
        new Thread(() -> {
            T value;
            try {
                value = task.run();
            } catch (Exception e) {
                String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                deliver(activity, () -> fail.onFail(message));
                return;
            }
            deliver(activity, () -> ok.onOk(value));
        }).start();
    }

    private static void deliver(Activity activity, Runnable callback) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) callback.run();
        });
    }
}
