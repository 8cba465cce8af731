package com.peldatia.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/** What a user and the phone do around the app in the tests of issue 8. */
class Steps {
    /** The phone's own launcher. */
    static final ComponentName LAUNCHER = new ComponentName("com.example.launcher", "com.example.launcher.Home");

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The topmost shown text view with this text. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger tap on the text. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View window, String text) {
        View view = find(window, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        drag(view, 0, 0, 0);
    }

    /** A finger down at the middle of a view, moved by dx, dy in steps, then up after holdMillis. */
    static void drag(View view, float dx, float dy, long holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            idle(10);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        idle(holdMillis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        idle(1000);
    }

    static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Installs the launcher and makes it the default home, as on a new phone. */
    static void installLauncher() {
        install(LAUNCHER);
        setDefaultHome(LAUNCHER);
    }

    static void install(ComponentName homeActivity) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(homeActivity);
        packages.addIntentFilterForActivity(homeActivity, homeFilter());
    }

    /** What the system does when the user picks a home app with "Always". */
    @SuppressWarnings("deprecation")
    static void setDefaultHome(ComponentName home) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        pm.clearPackagePreferredActivities(LAUNCHER.getPackageName());
        pm.clearPackagePreferredActivities(RuntimeEnvironment.getApplication().getPackageName());
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }
}
