package com.ixvabex.uprops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.user.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import uprops.server.BackendServer;

/**
 * Shared steps of the job tests: a fresh backend replacement per test, the app's static login
 * state cleared, and waiting for requests that answer on the main looper.
 */
public final class TestSupport {
    /** A member (level 2) with sub-accounts, a wallet, a plan, a cart and orders in every status. */
    public static final String MEMBER = "13900000000";
    public static final String MEMBER_PASSWORD = "654321";
    /** A level-0 user. */
    public static final String BASIC = "13800000000";
    public static final String BASIC_PASSWORD = "123456";

    private static BackendServer server;

    private TestSupport() {
    }

    /** Starts a fresh backend on a free port and points the app's settings at it. */
    public static void startBackend() throws Exception {
        stopBackend();
        server = BackendServer.start(0, "stubs/server/data.json");
        System.setProperty("uprops.server", server.baseUrl());
        System.setProperty("uprops.payServer", server.baseUrl());
        setStatic(JsonInvoke.class, "serverUrl", server.baseUrl());
        setStatic(LoginActivity.class, "mToken", null);
        setStatic(LoginActivity.class, "mUsername", null);
        setStatic(LoginActivity.class, "mLevel", 0);
        setStatic(LoginActivity.class, "mListener", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    public static void stopBackend() {
        if (server != null)
            server.stop();
        server = null;
    }

    public static String baseUrl() {
        return server.baseUrl();
    }

    /** The code the backend sent to the phone by SMS (the app does not show it). */
    public static String smsCode(String username) {
        return server.smsCode(username);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the list holds n rows. */
    public static void waitForCount(final ListView list, final int n) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == n;
            }
        });
    }

    /** Waits until a toast with this text has been shown. */
    public static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Lets pending requests answer: runs the main looper for a short while. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> cls) throws Exception {
        return start(cls, new Intent());
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return c.get();
    }

    /** Starts the app from SplashActivity, as a user does, and returns MainActivity on the given tab. */
    public static MainActivity launch(int tab) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settle();
        MainActivity main = next(splash, MainActivity.class);
        if (tab != 0) {
            ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(tab).performClick();
            settle();
        }
        return main;
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
        return start(cls, intent);
    }

    /** Logs in through the login screen, as a user does, typing on the keyboard. */
    public static void login(String username, String password) throws Exception {
        final LoginActivity login = start(LoginActivity.class);
        keyboard(login, R.id.username, username);
        keyboard(login, R.id.password, password);
        login.doLogin(null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** A finger tap on the middle of the view, through its window's touch dispatch (an activity's or a dialog's). */
    public static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a window just shown is laid out
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Whether LoadIndicator's loading overlay lies over the page. */
    public static boolean spinning(View page) {
        return page.findViewWithTag("com.dylan.common.utils.LoadIndicator.loading") != null;
    }

    /** The top margin of a detail screen's specs panel: 0 when open. */
    public static int panelTop(Activity d) {
        return ((ViewGroup.MarginLayoutParams) d.findViewById(R.id.specs_panel).getLayoutParams()).topMargin;
    }

    /** Types as a keyboard does, through the field's input connection, so its input type's filter applies. */
    public static void keyboard(Activity a, int id, String text) {
        a.findViewById(id).onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
