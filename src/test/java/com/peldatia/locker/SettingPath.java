package com.peldatia.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.CryptoUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The user's way into the preferences: the lock screen's menu button, then "Preferences", as a
 * user who finished the tutorial. Shared by the setting, security, ringtone and help tests.
 */
public class SettingPath {

    public static LockScreenActivity openPreferences() {
        return openPreferences(null);
    }

    /** With a PIN set, the menu opens once the PIN is typed on the lock screen. */
    public static LockScreenActivity openPreferences(String pin) {
        prefs().edit().putBoolean("tutorial_needed", false).putString("needed_coaches", "").commit();
        return menuPreferences((LockScreenActivity) LockerHost.boot(), pin);
    }

    public static LockScreenActivity menuPreferences(LockScreenActivity activity, String pin) {
        click(activity.findViewById(R.id.option_button));
        if (pin != null) {
            // With a PIN set, the menu button asks for it first; typing it is what opens the menu.
            typePin(lockInput(activity), pin);
        }
        click(text(activity, activity.getString(R.string.main_menu_preferences)));
        return activity;
    }

    public static SharedPreferences prefs() {
        return ContextUtils.getLockerDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a PIN as the security settings do, for a user who set it earlier. */
    public static void setPin(String pin) throws Exception {
        prefs().edit().putString("setting_security_type", "PIN")
                .putString("PIN", CryptoUtils.encryptPin(RuntimeEnvironment.getApplication(), pin)).commit();
    }

    /** The lock screen's PIN or pattern input. */
    public static View lockInput(LockScreenActivity activity) {
        // Found by its fragment tag, security_lock.
        return activity.getSupportFragmentManager().findFragmentByTag("security_lock").getView();
    }

    /** Touches the keys of a PIN keypad found under the given view. */
    public static void typePin(View input, String pin) {
        View keypad = input.findViewById(R.id.password_keypad);
        for (char digit : pin.toCharArray()) {
            // Each key is tagged with its digit as a string.
            View key = keypad.findViewWithTag(String.valueOf(digit));
            // Keys get raw touches, down then up, as a finger gives them, rather than
            // performClick.
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        idle();
    }

    public static boolean authorized() {
        return ((LockerApplication) RuntimeEnvironment.getApplication()).isAuthorized();
    }

    /** Presses back as often as given. */
    public static void back(Activity activity, int times) {
        for (int i = 0; i < times; i++) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Turns the screen off; the lock screen that the service's receiver opens, or null. */
    public static ActivityController<LockScreenActivity> screenOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains activities started earlier, so the one read after the broadcast is the lock
        // screen this screen-off opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        // Always a new activity, unlike LockerHost.screenOff, which reuses one still shown.
        ActivityController<LockScreenActivity> lockScreen = Robolectric.buildActivity(LockScreenActivity.class, started).setup();
        idle();
        return lockScreen;
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next second, with the clock moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Clicks the setting row of a key on the shown setting screen. */
    public static void row(Activity activity, String key) {
        // Rows carry their setting key as view tag.
        click(activity.findViewById(R.id.setting_fragment_container).findViewWithTag(key));
    }

    /** The last view showing a text, searched from the window's root. */
    public static View text(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The last match in the order findViewsWithText finds them; no match throws
        // IndexOutOfBoundsException.
        return found.get(found.size() - 1);
    }
}
