/*
 * Robolectric tests that boot the lock screen through LockerHost and drive it with synthetic
 * touches and system broadcasts, checking what a user would see or start. They cover the clock and
 * date widgets across a time zone change, slide unlock with its sound and the headset rule, and
 * PIN and pattern security with the lock timer. They also cover shortcut launching, including a
 * slot whose app was removed, and the main menu entries. Preferences for each case are written
 * before boot, and the helpers turn window fractions, pattern cell numbers or PIN digits into
 * MotionEvent sequences.
 */
package com.peldatia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.setting.SettingFragment;
import com.peldatia.locker.theme.MyThemeListFragment;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeShopActivity;
import com.peldatia.locker.theme.config.IconSettingFragment;
import com.peldatia.locker.theme.config.WallpaperSettingFragment;
import com.peldatia.locker.theme.config.WidgetSettingFragment;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.CryptoUtils;
import com.peldatia.locker.widget.unlock.screenslide.HScrollUnlockLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import roboguice.RoboGuice;

/** The lock screen as a user meets it: its theme, slide unlock, PIN and pattern, shortcuts, menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(app);

    @Before
    public void userFinishedTutorial() {
        // Written before each boot, so every test starts past the tutorial.
        prefs.edit().putBoolean("tutorial_needed", false).putString("needed_coaches", "").commit();
    }

    @Test
    public void startShowsDefaultThemeWithLiveWidgets() {
        Activity lock = LockerHost.boot();
        LockerHost.frames(lock, 500);
        // The default theme unlocks with the horizontal slide layout.
        assertTrue(lock.findViewById(R.id.unlock_group) instanceof HScrollUnlockLayout);
        assertTrue(showsNow(lock, "hh:mm", TimeZone.getDefault()));
        assertTrue(showsNow(lock, "EEEE, MMMM d", TimeZone.getDefault()));

        // the clock follows the system: here a change of time zone
        TimeZone zone = TimeZone.getTimeZone("Asia/Kathmandu");
        // The time-zone extra names the new zone, as in the system broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone.getID()));
        LockerHost.frames(lock, 100);
        assertTrue(showsNow(lock, "hh:mm", zone));
    }

    @Test
    public void slideToUnlockFinishesAndPlaysChosenSound() {
        Uri sound = Uri.parse("android.resource://com.peldatia.locker/raw/2131099650");
        // The sound is stored as ringtoneUriPath, and the media shadow is given info for that
        // source: 60000 ms long with no preparation delay.
        prefs.edit().putString("ringtoneUriPath", sound.toString()).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the code creates is collected for the checks below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity lock = LockerHost.boot();
        // A short swipe from the middle to 0.6 of the width leaves the lock screen open; the long
        // one, from 0.1 to 0.9, finishes it.
        swipe(lock, 0.5f, 0.5f, 0.6f, 0.5f);
        assertFalse(lock.isFinishing());
        swipe(lock, 0.1f, 0.5f, 0.9f, 0.5f);
        assertTrue(lock.isFinishing());
        assertTrue(players.get(0).isPlaying());

        // no sound while a headset is plugged in
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        lock = LockerHost.screenOff();
        swipe(lock, 0.1f, 0.5f, 0.9f, 0.5f);
        assertTrue(lock.isFinishing());
        assertEquals(1, players.size());
    }

    @Test
    public void pinIsNeededToUnlockAndWrongOneRefused() throws Exception {
        // The PIN is stored as CryptoUtils produces it, with a lock timer value of 30.
        prefs.edit().putString("setting_security_type", "PIN").putString("PIN", CryptoUtils.encryptPin(app, "1234"))
                .putString("setting_security_locked_duration_time", "30").commit();
        Activity lock = LockerHost.boot();
        // With security on, the slide only brings up the PIN pad.
        swipe(lock, 0.1f, 0.5f, 0.9f, 0.5f);
        assertFalse(lock.isFinishing());
        assertTrue(shows(lock, app.getString(R.string.pin_input_title_text)));

        // A wrong PIN keeps the lock screen open; the right one finishes it.
        enterPin(lock, "1111");
        assertFalse(lock.isFinishing());
        enterPin(lock, "1234");
        assertTrue(lock.isFinishing());

        // within the lock timer the next lock screen slides open without the PIN
        lock = LockerHost.screenOff();
        swipe(lock, 0.1f, 0.5f, 0.9f, 0.5f);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void patternIsNeededToUnlockAndWrongOneRefused() throws Exception {
        prefs.edit().putString("setting_security_type", "PATTERN")
                .putString("PATTERN", CryptoUtils.encryptPin(app, "1-2-3-6")).commit();
        Activity lock = LockerHost.boot();
        swipe(lock, 0.1f, 0.5f, 0.9f, 0.5f);
        View pattern = lock.findViewById(R.id.password_pattern);

        // 0, 3, 6, 7 is a different path and is refused with the retry text.
        draw(lock, pattern, 0, 3, 6, 7);
        assertFalse(lock.isFinishing());
        assertTrue(shows(lock, app.getString(R.string.pattern_input_retry_text)));
        draw(lock, pattern, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void shortcutIconLaunchesItsTarget() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // The camera app answers the image capture intent, which the first shortcut starts below.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);

        Activity lock = LockerHost.boot();
        dragShortcutUp(lock);
        // Dragging the first shortcut up starts the camera and closes the lock screen.
        assertEquals(camera.activityInfo.name, started());
        assertTrue(lock.isFinishing());

        // The user moved the theme shop to the first slot and put an app, since removed, in it:
        // that slot (not the app's original one) is reset to its own theme shortcut, the shop.
        ShortcutManager shortcuts = RoboGuice.getInjector(app).getInstance(ShortcutManager.class);
        ThemeManager themes = RoboGuice.getInjector(app).getInstance(ThemeManager.class);
        // Slot 2 moves to 0, then slot 0 gets the id of a package that is not installed.
        shortcuts.moveShortcutPosition(app, themes.getThemeResources(), 2, 0);
        shortcuts.updateAppShortcut(app, themes.getThemeResources(), 0, "com.example.removed", null);
        lock = LockerHost.screenOff();
        dragShortcutUp(lock);
        // The first drag only shows the error toast and keeps the lock screen; the second finds
        // the reset slot and starts the shop.
        assertEquals(app.getString(R.string.illegal_shortcut_error), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        dragShortcutUp(lock);
        assertEquals(ThemeShopActivity.class.getName(), started());
    }

    @Test
    public void menuOpensAndEachEntryOpensItsScreen() {
        FragmentActivity lock = (FragmentActivity) LockerHost.boot();
        lock.findViewById(R.id.option_button).performClick();
        LockerHost.frames(lock, 500);
        assertTrue(menuScreen(lock) instanceof MainMenuFragment);

        // Each entry pairs a menu label with the fragment it opens in the setting container.
        Object[][] entries = {{R.string.main_menu_mytheme, MyThemeListFragment.class},
                {R.string.main_menu_preferences, SettingFragment.class},
                {R.string.main_menu_wallpaper, WallpaperSettingFragment.class},
                {R.string.main_menu_widgets, WidgetSettingFragment.class},
                {R.string.main_menu_shortcuts, IconSettingFragment.class}};
        for (Object[] entry : entries) {
            click(lock, (Integer) entry[0]);
            assertEquals(entry[1], menuScreen(lock).getClass());
            // Back from each screen has to return to the main menu before the next entry is
            // clicked.
            lock.onBackPressed();
            LockerHost.frames(lock, 500);
            assertTrue(menuScreen(lock) instanceof MainMenuFragment);
        }
        // The theme shop is a separate activity, so it is checked through started instead of
        // menuScreen.
        click(lock, R.string.main_menu_themeshop);
        assertEquals(ThemeShopActivity.class.getName(), started());

        lock.onBackPressed();
        LockerHost.frames(lock, 500);
        // Back from the main menu empties the fragment back stack; the menu key then reopens the
        // menu.
        assertEquals(0, lock.getSupportFragmentManager().getBackStackEntryCount());
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        LockerHost.frames(lock, 500);
        assertTrue(menuScreen(lock) instanceof MainMenuFragment);
    }

    private String started() {
        // Reads and removes the next started activity from the application queue; the result is
        // null when none was started or the intent has no component.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Shows the time in the given format, read just before or just after now. */
    private static boolean showsNow(Activity activity, String format, TimeZone zone) {
        SimpleDateFormat clock = new SimpleDateFormat(format, Locale.getDefault());
        clock.setTimeZone(zone);
        long now = System.currentTimeMillis();
        // the clock was set at boot, which may be some seconds ago on a loaded machine
        return shows(activity, clock.format(now - 10000)) || shows(activity, clock.format(now));
    }

    private static boolean shows(Activity activity, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        // Views whose text matches are collected; only one that is shown, with all its ancestors
        // visible, counts.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    private static Object menuScreen(FragmentActivity activity) {
        // The fragment currently in the setting container, or null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.setting_fragment_container);
    }

    private static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view carrying the label; get throws if no view matches.
        found.get(0).performClick();
        LockerHost.frames(activity, 500);
    }

    /** A finger moving across the window, in fractions of its size. */
    private static void swipe(Activity activity, float x0, float y0, float x1, float y1) {
        View root = activity.getWindow().getDecorView();
        // Fractions are scaled by the decor view's size: on a 1080-wide window, 0.1 to 0.9 runs
        // from x 108 to 972.
        move(activity, root, x0 * root.getWidth(), y0 * root.getHeight(), x1 * root.getWidth(), y1 * root.getHeight());
    }

    private static void move(Activity activity, View view, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        // One down, eight moves 20 ms apart and an up at 180 ms, all stamped from one base time:
        // from x 100 to 900, step 1 lands at 200 and step 8 at 900.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 8; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 8, y0 + (y1 - y0) * step / 8, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 180, MotionEvent.ACTION_UP, x1, y1, 0));
        LockerHost.frames(activity, 1000);
    }

    private static void dragShortcutUp(Activity activity) {
        View icon = ((ViewGroup) activity.findViewById(R.id.unlock_shortcut_group)).getChildAt(0);
        int[] at = new int[2];
        // Window coordinates of the icon's top left become its centre; the drag then goes straight
        // up to y 10 in the decor view.
        icon.getLocationInWindow(at);
        float x = at[0] + icon.getWidth() / 2f;
        move(activity, activity.getWindow().getDecorView(), x, at[1] + icon.getHeight() / 2f, x, 10);
    }

    private static void enterPin(Activity activity, String pin) {
        View pad = activity.findViewById(R.id.unlock_security);
        for (char digit : pin.toCharArray()) {
            // Each key is found by a tag equal to its digit and gets a down and an up at its own
            // point (1, 1), 50 ms apart, which makes a tap.
            View key = pad.findViewWithTag(String.valueOf(digit));
            long time = SystemClock.uptimeMillis();
            key.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        LockerHost.frames(activity, 500);
    }

    /** Draws through the given cells (0 to 8, row by row) of the pattern view. */
    private static void draw(Activity activity, View pattern, int... cells) {
        long time = SystemClock.uptimeMillis();
        // Cell n sits at column n % 3 and row n / 3: with width 300, cell 5 is touched at (2.5 ×
        // 100, 1.5 × 100) = (250, 150). The y axis also uses this width-based size.
        float cell = pattern.getWidth() / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3 + 0.5f) * cell, y = (cells[i] / 3 + 0.5f) * cell;
            // The first cell gets the down and the rest get moves 50 ms apart; the up follows the
            // last one.
            pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + cells.length * 50, MotionEvent.ACTION_UP, 0, 0, 0));
        LockerHost.frames(activity, 500);
    }
}
