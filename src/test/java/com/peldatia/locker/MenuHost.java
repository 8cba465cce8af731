package com.peldatia.locker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Opens the lock screen's menu as a user does who has finished the tutorial and coach marks and
 * declined the location question: the MENU key. Taps views by their text.
 */
public class MenuHost {
    private static Object ownPackage;

    public static LockScreenActivity openMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a phone the theme context of the app's own package knows the application; here it
        // doesn't, and theme widgets' broadcasts hand that context to the receivers.
        ownPackage = ReflectionHelpers.getField(app.createPackageContext(app.getPackageName(), 0), "mPackageInfo");
        ReflectionHelpers.setField(ownPackage, "mApplication", app);
        ContextUtils.getLockerDefaultSharedPreferences(app).edit().putBoolean("tutorial_needed", false)
                .putString("needed_coaches", "").putInt("allow_location", 0).commit();
        LockScreenActivity lockScreen = (LockScreenActivity) LockerHost.boot();
        lockScreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        return lockScreen;
    }

    /** Runs a second of frames; the clock moves on also past work that posts itself again at once. */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 100 frames of 10 ms: one second on the clock.
        for (int frame = 0; frame < 100; frame++) {
            // At most 100 tasks a frame, so a task that keeps posting itself can't hold the loop
            // and the clock still moves.
            for (int task = 0; task < 100 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** Waits for work on other threads to show. */
    public static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of a 20 ms sleep and a second of frames; the assert fails if it still
        // isn't done.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A blue picture file, as a gallery or another app hands over. */
    public static File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // A new unique file under the app's cache directory on each call.
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps what shows this text (or is described by it) in the open dialog, else in the activity. */
    public static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An open dialog is searched first, as it covers the activity.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text, false) : null;
        if (view == null) {
            View root = activity.getWindow().getDecorView();
            // A clickable view with the text is preferred over a label with the same text.
            view = find(root, text, true);
            view = view != null ? view : find(root, text, false);
        }
        // A matched label climbs to its nearest clickable ancestor, which takes the tap.
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        idle();
    }

    public static View find(View view, String text) {
        return find(view, text, false);
    }

    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match, on the content description or a TextView's text.
        if ((view.isClickable() || !clickable) && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of this type in a view, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
