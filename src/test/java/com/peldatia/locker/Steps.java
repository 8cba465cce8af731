package com.peldatia.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatia.locker.util.ContextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/** What a user and the phone do around the app in the tests. */
class Steps {
    /** The phone's own launcher. */
    static final ComponentName LAUNCHER = new ComponentName("com.example.launcher", "com.example.launcher.Home");

    /**
     * Moves the paused main looper's clock on by this many ms and runs every task due in that
     * time. Posted animations and delayed callbacks only run through this.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The topmost shown text view with this text. */
    static View find(View view, String text) {
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        // Children are searched last first, since the last one draws over its siblings. This makes
        // the topmost match win. A view that is not a group starts at -1 and skips the loop.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0 && found == null; i--) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        // The visibility check comes after the search, so a match under an invisible or gone
        // parent is dropped too.
        return view.getVisibility() == View.VISIBLE ? found : null;
    }

    /** The alarm set for a broadcast of this action, if any. */
    static PendingIntent alarm(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Returns the first alarm whose saved intent has the action, or null when none does.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /** A user who has seen the tutorial and the coach marks opens the lock screen. */
    static FragmentActivity bootAfterTutorial() {
        // commit, not apply, so both values are written before boot reads them. An empty
        // needed_coaches leaves no coach mark to show.
        ContextUtils.getLockerDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tutorial_needed", false).putString("needed_coaches", "").commit();
        return (FragmentActivity) LockerHost.boot();
    }

    static void openPreferences(Activity lockScreen) {
        lockScreen.findViewById(R.id.option_button).performClick();
        idle(1000);
        tap(lockScreen, "Preferences");
    }

    static void closeMenus(FragmentActivity lockScreen) {
        while (lockScreen.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            lockScreen.onBackPressed();
            // The pop and its animation must finish before the count is read again.
            idle(1000);
        }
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
        // The user scrolls it into sight first.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(100);
        // A tap is a drag by 0, 0 with no hold: down, ten moves on the same point, then up.
        drag(view, 0, 0, 0);
    }

    /** A finger down at the middle of a view, moved by dx, dy in steps, then up after holdMillis. */
    static void drag(View view, float dx, float dy, long holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's middle in window coordinates. A view at (40, 200) sized 100x50 gives (90,
        // 225).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // Events go to the root so parents such as a pager can intercept them as they would a real
        // touch.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth further. With dx = -800, x moves by -80 per step, so
        // the finger travels for about 100 ms before the hold.
        for (int i = 1; i <= 10; i++) {
            idle(10);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        idle(holdMillis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // Lets the fling, the settle and any click callback run before the next step.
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
        // Clears the preferences of both this launcher and this app, so only the new choice stays.
        pm.clearPackagePreferredActivities(LAUNCHER.getPackageName());
        pm.clearPackagePreferredActivities(RuntimeEnvironment.getApplication().getPackageName());
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }
}
