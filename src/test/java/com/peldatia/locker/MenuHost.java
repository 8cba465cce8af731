package com.peldatia.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatia.locker.util.ContextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Opens the lock screen's menu as a user does who has finished the tutorial and coach marks and
 * declined the location question: the MENU key. Clicks views by their text as a user taps them.
 */
public class MenuHost {
    private static Object ownPackage;

    public static LockScreenActivity openMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a phone the theme context of the app's own package knows the application; the host
        // leaves it unset, and theme widgets' broadcasts carry that context to the receivers.
        ownPackage = ReflectionHelpers.getField(app.createPackageContext(app.getPackageName(), 0), "mPackageInfo");
        ReflectionHelpers.setField(ownPackage, "mApplication", app);
        ContextUtils.getLockerDefaultSharedPreferences(app).edit().putBoolean("tutorial_needed", false)
                .putString("needed_coaches", "").putInt("allow_location", 0).commit();
        LockScreenActivity lockScreen = (LockScreenActivity) LockerHost.boot();
        lockScreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        return lockScreen;
    }

    /**
     * Runs the main loop for a second of frames, so that animations and posted work finish; the
     * clock moves on between frames also for work that posts itself again at once.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < 100; frame++) {
            for (int task = 0; task < 100 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** Clicks what shows this text (or is described by it) in the open dialog, else in the activity. */
    public static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        View view = root != null ? find(root, text) : null;
        if (view == null) {
            root = activity.getWindow().getDecorView();
            view = find(root, text, true);
            view = view != null ? view : find(root, text);
        }
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        idle();
    }

    /** The first text view in a view, or null. */
    public static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View find(View view, String text) {
        return find(view, text, false);
    }

    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((view.isClickable() || !clickable) && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
