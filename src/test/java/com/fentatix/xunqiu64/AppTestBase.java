/*
 * Each test runs the app in Robolectric against its own node stub process. The stub is started
 * before the test, and the app's address property is set from the port the stub prints. After the
 * test, the activity is torn down and the process is killed. Helpers find views by visible text or
 * hint and act through performClick. They wait by running the main looper and polling every 10 ms,
 * up to 10 s.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts a fresh stub server (stubs/server.js) for every test, points the app's xunqiu.api
 * setting at it, and drives MainActivity the way a user does: typing, tapping texts, waiting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * restartStub replaces the stub process. controller and activity stay null until launch runs.
     */
    private Process stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStub() throws Exception {
        // Passes 0 as the port; the port actually used is read back from the stub's output.
        startStub("0");
    }

    private void startStub(String port) throws Exception {
        stub = new ProcessBuilder("node", new File("stubs/server.js").getAbsolutePath(), port).redirectErrorStream(true).start();
        // Blocks until the stub's first line. Its error output is merged in, so that line must be
        // the ready message ending in the port.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // Set before any launch, because ApiClient reads this property on every request.
        System.setProperty("xunqiu.api", "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1));
    }

    /** Restarts the stub on its port: its data goes back to the seed and every login expires. */
    protected void restartStub() throws Exception {
        stub.destroy();
        // Waiting for exit means the old process is gone before a new one is started on the same
        // port.
        stub.waitFor();
        String api = System.getProperty("xunqiu.api");
        // The port is the text after the last colon of the stored address.
        startStub(api.substring(api.lastIndexOf(':') + 1));
    }

    @After
    public void stopStub() {
        // The activity is destroyed only if launch ran. After that, AsyncRunner drops any result
        // that arrives late.
        if (controller != null) controller.pause().stop().destroy();
        stub.destroy();
    }

    protected MainActivity launch() {
        // setup drives create, start and resume, so the views exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches, logs in with the seed account and finishes onboarding with its first choices. */
    protected MainActivity loggedIn() {
        launch();
        type("手机号", "13800000001");
        type("密码", "xunqiu123");
        tap("登录");
        waitForText("开始使用");
        tap("开始使用");
        waitForText("球队首页");
        return activity;
    }

    protected void idle() {
        // Runs the queued main-looper tasks, which is where AsyncRunner's runOnUiThread callbacks
        // are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked after each idle so that delivered results are visible. On
        // timeout the failure message includes the whole screen text.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; screen:\n" + screenText());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForText(String text) {
        waitUntil(text, () -> screenText().contains(text));
    }

    protected List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private void collect(View view, List<TextView> out) {
        // Subtrees that are invisible or gone are skipped, so texts on hidden screens are never
        // matched or tapped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected String screenText() {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts()) all.append(view.getText()).append('\n');
        return all.toString();
    }

    /**
     * An exact match wins over a substring match. For example, a button whose text equals the
     * search is chosen before a longer line that merely contains it.
     */
    protected TextView find(String text) {
        for (TextView view : texts()) {
            if (view.getText().toString().equals(text)) return view;
        }
        for (TextView view : texts()) {
            if (view.getText().toString().contains(text)) return view;
        }
        return null;
    }

    /** Waits for the text, then taps its view or the nearest clickable parent. */
    protected void tap(String text) {
        waitForText(text);
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Taps the text shown nearest to the anchor. */
    protected void tapIn(String anchor, String text) {
        near(anchor, text).performClick();
        idle();
    }

    /** The clickable view of the text nearest to the anchor: inside the smallest group holding both. */
    protected View near(String anchor, String text) {
        waitForText(anchor);
        View group = find(anchor);
        // Widens one parent at a time, so the first exact match is found in the smallest group
        // around the anchor.
        while (group.getParent() instanceof ViewGroup) {
            group = (View) group.getParent();
            List<TextView> inside = new ArrayList<>();
            collect(group, inside);
            for (TextView view : inside) {
                if (view.getText().toString().equals(text)) {
                    View target = view;
                    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                    return target;
                }
            }
        }
        throw new AssertionError("no " + text + " near " + anchor);
    }

    /** The first view of the given class, shown or not. */
    protected <V extends View> V first(Class<V> type) {
        List<V> views = all(type);
        return views.isEmpty() ? null : views.get(0);
    }

    /** Every view of the given class, shown or not, in breadth-first order. */
    protected <V extends View> List<V> all(Class<V> type) {
        List<View> all = new ArrayList<>();
        List<V> out = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        // The list grows while it is being read, which gives breadth-first order without a
        // separate queue. Visibility is not checked.
        for (int i = 0; i < all.size(); i++) {
            View view = all.get(i);
            if (type.isInstance(view)) out.add(type.cast(view));
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) all.add(((ViewGroup) view).getChildAt(c));
            }
        }
        return out;
    }

    /** Taps the image showing the drawable. */
    protected void tapImage(int drawable) {
        for (ImageView view : all(ImageView.class)) {
            // Matches on the resource id the drawable was created from, as recorded by
            // Robolectric's shadow.
            if (view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("no image " + drawable);
    }

    /** Answers the system picker the app started with the given file. */
    protected void pickFile(File file) {
        // The latest activity started for a result must be a GET_CONTENT request; it is answered
        // with the file's URI.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    protected String clipboard() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected void type(String hint, String value) {
        for (TextView view : texts()) {
            // The first EditText whose hint equals the given text gets the value. setText sets the
            // text directly, without key events.
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) {
                view.setText(value);
                return;
            }
        }
        fail("no input with hint " + hint);
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
