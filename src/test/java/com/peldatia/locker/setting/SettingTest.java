/*
 * Robolectric tests of Preferences opened from the lock screen menu: turning the locker off and
 * back on, and doing so after MainService has disconnected. They also cover the status bar options
 * and their effect on the lock screen's window flags, and the theme font and background adaptation
 * switches. Each test toggles rows by preference key through the SettingPath helpers, then checks
 * both the stored shared preference and what the lock screen does afterwards.
 */
package com.peldatia.locker.setting;

import static com.peldatia.locker.SettingPath.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.MainService;
import com.peldatia.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Preferences (lock screen menu, Preferences): locker on/off, status bar, theme font, adaptation. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * ANDing the window flags with this mask yields the mask itself when both translucent flags
     * are set and 0 when neither is.
     */
    private static final int TRANSLUCENT_BARS = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

    @Test
    public void disablingAsksFirstAndOpeningTheAppEnablesAgain() {
        LockScreenActivity activity = openPreferences();
        row(activity, "setting_enable_locker");
        // The confirmation is a dialog, identified by its message text before its positive button
        // is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.locker_disable_confirm_msg),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        click(dialog.findViewById(R.id.dialog_positive_button));
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("setting_enable_locker", true));
        // screenOff() yields null here because a screen-off while the locker is off opens no lock
        // screen.
        assertNull("no lock screen while disabled", screenOff());

        // Starting the app through its launcher intent must switch the locker back on; idle lets
        // the start-up work finish before the preference and the next screen-off are checked.
        Robolectric.buildActivity(LockScreenActivity.class, activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName())).setup();
        idle();
        assertTrue(prefs().getBoolean("setting_enable_locker", false));
        assertNotNull(screenOff());
    }

    /** The system stopped MainService: turning the locker off is stored for the service's next start. */
    @Test
    public void disablingWhileTheServiceIsGoneIsStored() {
        LockScreenActivity activity = openPreferences();
        // Each bound connection is told the service went away, as when the system stops it; the
        // toggle must still finish the lock screen and store false without a connected service.
        for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(activity, MainService.class));
        }
        row(activity, "setting_enable_locker");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button));
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("setting_enable_locker", true));
    }

    @Test
    public void statusBarSettingsReachTheLockScreen() {
        LockScreenActivity activity = openPreferences();
        // A freshly opened lock screen has both translucent bar flags set.
        assertEquals("transparent by default", TRANSLUCENT_BARS, activity.getWindow().getAttributes().flags & TRANSLUCENT_BARS);
        // Hiding the status bar first asks for the overlay permission.
        row(activity, "setting_hide_statusbar");
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        // The permission is granted in the shadow before the result is delivered, so the result
        // handler finds it granted and stores the preference.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        idle();
        assertTrue(prefs().getBoolean("setting_hide_statusbar", false));

        // Transparent status bar off and on again: nothing to change.
        row(activity, "setting_transparent_statusbar");
        // Toggled twice, the value is back where it started, so leaving Preferences keeps the lock
        // screen open with no restart; the hidden status bar shows as FLAG_FULLSCREEN.
        row(activity, "setting_transparent_statusbar");
        back(activity, 2);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(activity.isFinishing());
        assertTrue(prefs().getBoolean("setting_transparent_statusbar", true));

        // Off: the lock screen stores it and restarts with the other window theme.
        menuPreferences(activity, null);
        row(activity, "setting_transparent_statusbar");
        back(activity, 2);
        assertFalse(prefs().getBoolean("setting_transparent_statusbar", true));
        assertTrue(activity.isFinishing());
        // A changed transparency is applied by finishing and starting LockScreenActivity again;
        // the restarted window carries neither translucent flag.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), restart.getComponent().getClassName());
        LockScreenActivity restarted = Robolectric.buildActivity(LockScreenActivity.class, restart).setup().get();
        assertEquals(0, restarted.getWindow().getAttributes().flags & TRANSLUCENT_BARS);
    }

    @Test
    public void themeFontAndBackgroundAdaptationAreStoredForTheirUsers() {
        LockScreenActivity activity = openPreferences();
        // The clock's typeface is taken before the theme font switch is toggled, so the comparison
        // after leaving Preferences shows the switch reached the clock.
        android.graphics.Typeface themeFont = clockText(activity).getTypeface();
        row(activity, "setting_usage_theme_font");
        row(activity, "setting_usage_bg_adaptation");
        assertFalse(prefs().getBoolean("setting_usage_bg_adaptation", true));
        back(activity, 2);
        // assertNotSame compares object identity, so any new Typeface instance passes.
        assertNotSame(themeFont, clockText(activity).getTypeface());
    }

    private static TextView clockText(Activity activity) {
        // The clock is the first child of unlock_contents_group and its text the clock's first
        // child; a different child order in the layout makes these casts fail.
        ViewGroup clock = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.unlock_contents_group)).getChildAt(0);
        return (TextView) clock.getChildAt(0);
    }
}
