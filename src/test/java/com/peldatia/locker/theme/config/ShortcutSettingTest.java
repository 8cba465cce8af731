/*
 * Drives the lock screen's shortcut setting under Robolectric and checks both what the lock screen
 * shows and what is stored afterwards. The tests open the menu through MenuHost, pick an app and
 * an icon for a slot, drag rows to reorder them, and use the app search. Each fake app must be
 * registered with the shadow package manager before the picker opens, so launcherApp calls always
 * come before openPicker's menu clicks. The picker saves in the background, so waitForSaved polls
 * the stored value before the test goes on.
 */
package com.peldatia.locker.theme.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.MenuHost;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeWidgetPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The shortcut setting opened from the lock screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutSettingTest {

    /**
     * Picks an app by search and then an icon for the first slot, and follows that choice to the
     * slot list, the lock screen's icon and the activity a swipe launches.
     */
    @Test
    public void pickedAppAndIconShowOnTheLockScreenAndLaunch() throws Exception {
        // The package's launch activity is another one than the picked one.
        launcherApp("com.example.maps", "Earth", "Earth");
        LockScreenActivity lockScreen = openPicker();
        GridView apps = lockScreen.findViewById(R.id.launch_apps_grid);
        TextView search = lockScreen.findViewById(R.id.app_search_input);
        // The Hangul query leaves only the Korean-labelled app in the grid. Idling first lets the
        // filter's result reach the grid before it is read.
        search.setText("ㅋㅇ");
        MenuHost.idle();
        assertEquals("카카오톡,", labels(apps));
        search.setText("maps");
        MenuHost.idle();
        assertEquals("Google Maps,", labels(apps));
        // Tapping cell 0 picks that app for the first slot. The save runs off the main thread, so
        // the test waits for the package name to appear in the stored value.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        waitForSaved(lockScreen, "com.example.maps");

        // "Icons" switches the picker to the icon grid. Cell 1 is picked, and its resource name
        // must then appear in the saved value.
        MenuHost.click(lockScreen, "Icons");
        GridView icons = lockScreen.findViewById(R.id.custom_icon_grid);
        icons.performItemClick(icons.getChildAt(1), 1, 1);
        waitForSaved(lockScreen, "ic_quick_dialer");
        // Back in the slot list, the picked app replaces the first default. The theme's defaults
        // begin "Camera,Phone,...", so they now read "Google Maps,Phone,...".
        lockScreen.onBackPressed();
        MenuHost.idle();
        assertEquals("Google Maps,Phone,Theme shop,My themes,Wallpaper,", labels(lockScreen.findViewById(R.id.icon_list)));
        // Two more back presses, each followed by idling, come before the lock screen's shortcut
        // group is checked.
        lockScreen.onBackPressed();
        MenuHost.idle();
        lockScreen.onBackPressed();
        MenuHost.idle();

        // The first child of the shortcut group shows the first slot. Its drawable must come from
        // the icon picked in the grid, not from the app.
        ImageView icon = (ImageView) ((ViewGroup) lockScreen.findViewById(R.id.unlock_shortcut_group)).getChildAt(0);
        assertEquals(R.drawable.ic_quick_dialer, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // An upward drag of 300 pixels with no long press starts the slide that ends in the
        // launch.
        drag(icon, false, -300);
        View window = lockScreen.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty frames of 20 ms each give the slide 600 ms of clock time. Each frame draws, moves
        // the shadow clock forward and runs main-looper tasks that have come due.
        for (int i = 0; i < 30; i++) {
            // The slide runs on computeScroll, which only drawing calls.
            window.draw(new Canvas(frame));
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The started component must be the Main activity picked in the grid, not the Earth
        // activity that the same package also declares.
        assertEquals("com.example.maps.Main", shadowOf(lockScreen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reorders slots by a long-press drag, then checks that Reset puts the theme's order back and
     * shows a toast.
     */
    @Test
    public void dragMovesASlotAndResetRestoresTheThemeSlots() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Shortcuts");
        ListView slots = lockScreen.findViewById(R.id.icon_list);
        // The drag moves twice the second row's top, which carries the first row down past two
        // rows. Camera goes from index 0 to index 2: "Phone,Theme shop,Camera,...".
        drag(slots.getChildAt(0), true, 2 * slots.getChildAt(1).getTop());
        MenuHost.idle();
        assertEquals("Phone,Theme shop,Camera,My themes,Wallpaper,", labels(slots));

        MenuHost.click(lockScreen, "Reset");
        assertEquals("Camera,Phone,Theme shop,My themes,Wallpaper,", labels(slots));
        assertEquals("Shortcuts reset", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the search can be cleared, and that only the touch down shows the soft keyboard.
     */
    @Test
    public void searchClearsAndKeyboardComesOnlyWithTheTouchDown() throws Exception {
        LockScreenActivity lockScreen = openPicker();
        GridView apps = lockScreen.findViewById(R.id.launch_apps_grid);
        TextView search = lockScreen.findViewById(R.id.app_search_input);
        search.setText("maps");
        MenuHost.idle();
        MenuHost.click(lockScreen, "Clear");
        // split drops the trailing empty string, so "a,b,c," counts 3 labelled cells.
        assertEquals(3, labels(apps).split(",").length);

        InputMethodManager keyboard = (InputMethodManager) lockScreen.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Events are stamped with the shadow uptime, so the down and the move 50 ms later form one
        // gesture.
        long down = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Hidden while the finger is still down: moving it must not bring the keyboard back.
        keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 12, 10, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /** Two launcher apps on the phone; the picker of the first slot opened from the menu. */
    private static LockScreenActivity openPicker() throws Exception {
        launcherApp("com.kakao.talk", "Main", "카카오톡");
        launcherApp("com.example.maps", "Main", "Google Maps");
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Shortcuts");
        ListView slots = lockScreen.findViewById(R.id.icon_list);
        // Tapping row 0 opens the picker for the first slot. Idling lets the picker's views exist
        // before callers look them up.
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        MenuHost.idle();
        return lockScreen;
    }

    /** A finger down on the view's middle, held for a long press or not, moved by dy in steps and lifted. */
    private static void drag(View view, boolean longPress, int dy) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is taken in window coordinates because the events go to the root view.
        int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only with longPress does MenuHost.idle run between the down and the first move;
        // otherwise the moves follow at once.
        if (longPress) {
            MenuHost.idle();
        }
        // Ten moves 20 ms apart, each at step/10 of dy, multiplied before dividing. For dy -300
        // that gives -30, -60 and so on up to -300, and the up lands at the full dy.
        for (int step = 1; step <= 10; step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Waits for the picker's background save of the slots. */
    private static void waitForSaved(LockScreenActivity lockScreen, String value) throws Exception {
        // Matching is by substring, so the package name or icon name anywhere in the stored
        // "config_shortcut" string counts as saved.
        MenuHost.waitFor(() -> new ThemeWidgetPreferences(lockScreen).getItemValue("config_shortcut", "").contains(value));
    }

    /** The first text of each row or cell, empty cells left out. */
    private static String labels(ViewGroup list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each label is followed by a comma, trailing one included, so two labelled rows give
            // "A,B,". Cells with no TextView are skipped.
            TextView label = MenuHost.first(list.getChildAt(i), TextView.class);
            if (label != null) {
                text.append(label.getText()).append(',');
            }
        }
        return text.toString();
    }

    /**
     * Registers package + "." + activity with a MAIN/LAUNCHER filter so launcher queries find it.
     * addActivityIfNotPresent hands back an existing entry for a repeated component, whose label
     * is then overwritten.
     */
    private static void launcherApp(String packageName, String activity, String label) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + "." + activity);
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
