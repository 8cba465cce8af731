/*
 * Robolectric tests of the Screen lock settings: setting a PIN or a pattern, the mail dialog that
 * sends it, the pattern options, the lock timer and the system password guide. Each is followed by
 * a check of what the lock screen then accepts. draw turns a cell sequence into touch events on a
 * PatternView, and drawPatternTwice walks the pattern setting page up to the mail dialog.
 * authorized() from SettingPath reports whether the lock screen let the user through.
 */
package com.peldatia.locker.setting.security;

import static com.peldatia.locker.SettingPath.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.R;
import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.util.CryptoUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.peldatia.locker.widget.security.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Security settings (Preferences, Screen lock) and what the lock screen then asks for. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /** Draws through the pattern cells numbered 0 to 8, row by row. */
    static void draw(PatternView view, int... cells) {
        // A cell is a third of the shorter side, so the grid is a centred square; x and y live
        // outside the loop so the final ACTION_UP lands on the last cell.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f, x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            // Column is cell % 3 and row is cell / 3, each shifted by -1, 0 or +1 cells from the
            // centre; for cell 5 that is column 2 and row 1, giving x = width/2 + size and y =
            // height/2.
            x = view.getWidth() / 2f + (cells[i] % 3 - 1) * size;
            y = view.getHeight() / 2f + (cells[i] / 3 - 1) * size;
            // The first cell is pressed with ACTION_DOWN and the rest are reached with
            // ACTION_MOVE; every event has time 0 and no meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the work the view posts after the finger lifts, such as checking the
        // pattern.
        idle();
    }

    @Test
    public void pinEnteredTwiceIsMailedAndThenAskedByTheLockScreen() throws Exception {
        LockScreenActivity activity = openPreferences();
        row(activity, "setting_security_type");
        row(activity, "setting_security_pin");
        // The PIN is typed once to enter it and once to confirm it; the matching second entry
        // brings up the mail dialog.
        typePin(activity.findViewById(R.id.pin_setting), "1234");
        typePin(activity.findViewById(R.id.pin_setting), "1234");

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText mail = (EditText) dialog.findViewById(R.id.mail_address);
        mail.setText("not a mail");
        click(dialog.findViewById(R.id.send_button));
        // An invalid address is cleared from the field and answered with a toast.
        assertEquals("", mail.getText().toString());
        assertEquals(activity.getString(R.string.setting_security_email_invalid), ShadowToast.getTextOfLatestToast());
        // The toast count is taken here so the Enter check counts only the warnings it causes.
        int warnings = ShadowToast.shownToastCount();
        mail.setText("still not a mail");
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Down and up of one Enter key must give a single warning, not one per event.
        assertEquals("one Enter, one warning", warnings + 1, ShadowToast.shownToastCount());
        mail.setText("me@example.com");
        click(dialog.findViewById(R.id.send_button));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The mail intent carries the address in the EXTRA_EMAIL array and the PIN in the body
        // text.
        assertEquals("me@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("1234"));
        // The stored value is compared with CryptoUtils' own encryption of the PIN, so the check
        // holds for whatever scheme it uses.
        assertEquals(CryptoUtils.encryptPin(activity, "1234"), prefs().getString("PIN", null));

        LockScreenActivity locked = screenOff().get();
        typePin(lockInput(locked), "4321");
        assertFalse(authorized());
        // A wrong PIN on the lock screen vibrates for 500 ms.
        assertEquals("the vibration option is on by default", 500, shadowOf((Vibrator) locked.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        typePin(lockInput(locked), "1234");
        assertTrue(authorized());
    }

    /** Draws the pattern 0-1-2-5 twice on the pattern setting page and confirms it; the mail dialog follows. */
    static Dialog drawPatternTwice(LockScreenActivity activity) {
        row(activity, "setting_security_type");
        row(activity, "setting_security_pattern");
        PatternView setting = (PatternView) activity.findViewById(R.id.pattern_setting).findViewById(R.id.password_pattern);
        // Cells 0, 1, 2 and 5 are the top row from left to right, then the middle of the right
        // column; Continue takes the first drawing and Confirm the second.
        draw(setting, 0, 1, 2, 5);
        click(activity.findViewById(R.id.button_continue));
        draw(setting, 0, 1, 2, 5);
        click(activity.findViewById(R.id.button_confirm));
        return ShadowDialog.getLatestDialog();
    }

    /** On a phone with its storage mounted, the pattern's picture is lent to the mail app alone. */
    @Test
    public void patternMailLendsItsPictureToTheMailAppAlone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LockScreenActivity activity = openPreferences();
        Dialog dialog = drawPatternTwice(activity);
        ((EditText) dialog.findViewById(R.id.mail_address)).setText("me@example.com");
        click(dialog.findViewById(R.id.send_button));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // With storage mounted, the mail carries the pattern's picture as EXTRA_STREAM under a
        // content URI with a read grant.
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // openInputStream throws if the URI cannot be opened, which would fail the test.
        activity.getContentResolver().openInputStream(picture).close();
    }

    @Test
    public void patternDrawnTwiceAndOptionsReachTheLockScreen() {
        LockScreenActivity activity = openPreferences();
        // Cancelling the mail dialog still leaves the pattern as the security type.
        click(drawPatternTwice(activity).findViewById(R.id.cancel_button));
        assertEquals(SecurityType.PATTERN, SecurityUtils.getSecurityType(prefs()));

        row(activity, "setting_security_mode_hidden");
        row(activity, "setting_security_vibration");
        row(activity, "setting_security_visible_pattern");
        // Each row toggles one option; after the status bar row, the lock screen sends no
        // LOCK_STATUSBAR broadcast.
        row(activity, "setting_security_disable_statusbar");
        assertEquals(SecurityMode.HIDDEN, SecurityUtils.getSecurityMode(prefs()));
        assertFalse(prefs().getBoolean("setting_security_vibration", true));
        assertFalse(prefs().getBoolean("setting_security_visible_pattern", true));

        // The anonymous receiver can only use an effectively final local, so the count lives in an
        // AtomicInteger.
        AtomicInteger statusBarLocks = new AtomicInteger();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                statusBarLocks.incrementAndGet();
            }
        }, new IntentFilter("com.peldatia.locker.LOCK_STATUSBAR"));
        LockScreenActivity locked = screenOff().get();
        assertEquals("status bar left free", 0, statusBarLocks.get());
        PatternView input = (PatternView) lockInput(locked).findViewById(R.id.password_pattern);
        // Cells 0, 3, 6 and 7 run down the left column and then to the bottom middle, a pattern
        // different from the one set.
        draw(input, 0, 3, 6, 7);
        assertFalse(authorized());
        draw(input, 0, 1, 2, 5);
        assertTrue(authorized());
    }

    /** The timer chosen on a lock screen that the screen-off opened counts from that screen-off. */
    @Test
    public void lockTimerIsTheGraceAfterScreenOff() throws Exception {
        setPin("1234");
        // The timer is stored as a string of seconds.
        prefs().edit().putString("setting_security_locked_duration_time", "30").commit();
        LockScreenActivity activity = openPreferences("1234");
        back(activity, 2);
        typePin(lockInput(activity), "1234");

        ActivityController<LockScreenActivity> locked = screenOff();
        // The screen-off comes right after an unlock, inside the 30 s grace, so the lock screen
        // passes without the PIN.
        assertTrue("no PIN within the grace", authorized());
        menuPreferences(locked.get(), null);
        row(locked.get(), "setting_security_type");
        row(locked.get(), "setting_security_locked_duration_time");
        ListView timers = (ListView) locked.get().findViewById(android.R.id.list);
        // Position 2 in the timer list stores "60".
        timers.performItemClick(null, 2, 2);
        assertEquals("60", prefs().getString("setting_security_locked_duration_time", null));
        back(locked.get(), 4);
        assertTrue(authorized());

        // 40 s lies past the old 30 s grace but inside the new 60 s one; 70 s lies past both.
        screenOnAfter(locked, 40);
        assertTrue("a minute, not the 30 s before", authorized());
        screenOnAfter(locked, 70);
        assertFalse(authorized());
    }

    /** The screen comes on the given time after the screen-off that opened the lock screen. */
    static void screenOnAfter(ActivityController<LockScreenActivity> locked, int seconds) {
        // Pausing and then resuming makes the lock screen run its resume work again with the
        // moved-back last_lock_time extra.
        locked.pause();
        // Wall-clock time can't be advanced here: the screen-off is moved back instead.
        locked.get().getIntent().putExtra("last_lock_time", System.currentTimeMillis() - seconds * 1000L);
        locked.resume();
    }

    @Test
    public void systemUnlockGuideOpensTheSystemPasswordScreen() {
        LockScreenActivity activity = openPreferences();
        row(activity, "setting_system_lock");
        click(activity.findViewById(R.id.unlock_button));
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(activity).getNextStartedActivity().getAction());
        // Starting the system password screen leaves the guide page, tagged with its key, in the
        // setting container.
        assertNotNull(activity.findViewById(R.id.setting_fragment_container).findViewWithTag("setting_system_lock"));
    }
}
