/*
 * Opens the lock screen's app-widget drawer by tapping its handle, closes it with back, and counts
 * the drawer's requests to load its widget. Preferences are committed before LockerHost.boot, so
 * the lock screen starts past the tutorial with an app widget id stored. tapHandle idles the main
 * looper for one second so the slide has finished before the drawer's state is read.
 */
package com.peldatia.locker.widget.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockerHost;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeLayoutHost;
import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingContainerTest {

    /** Taps the drawer's handle on the lock screen and lets the slide run. */
    private static void tapHandle(Activity lockScreen) {
        View root = lockScreen.getWindow().getDecorView();
        // The touch lands at the handle's centre in root-view coordinates.
        ThemeLayoutHost.touch(root, ThemeLayoutHost.center(root, lockScreen.findViewById(R.id.app_widget_handle)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void drawerOpensAsksForItsWidgetsOnceAndCloses() {
        // a user who finished the tutorial and picked an app widget
        ContextUtils.getLockerDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tutorial_needed", false).putInt("appWidget", 7).commit();
        Activity lockScreen = LockerHost.boot();
        final SlidingContainer drawer = (SlidingContainer) lockScreen.findViewById(R.id.app_widget_container);
        final StringBuilder asked = new StringBuilder();
        drawer.setOnLoadWidgetListener(new OnLoadWidgetListener() {
            public void onLoadWidget(ViewGroup widgetRoot) {
                // Each call records whether the root passed is the drawer's own body, so a wrong
                // target shows up as "other ".
                asked.append(widgetRoot == drawer.getContainerBody() ? "body " : "other ");
            }
        });

        tapHandle(lockScreen);
        assertTrue(drawer.isOpened());
        // When open, the drawer's content starts right below the handle: its top equals the
        // handle's bottom.
        assertEquals(lockScreen.findViewById(R.id.app_widget_handle).getBottom(), drawer.getContent().getTop());
        lockScreen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drawer.isOpened());
        tapHandle(lockScreen);

        assertTrue(drawer.isOpened());
        // Opening the drawer a second time must not call the listener again, so exactly one "body
        // " entry is expected.
        assertEquals("asked once", "body ", asked.toString());
    }
}
