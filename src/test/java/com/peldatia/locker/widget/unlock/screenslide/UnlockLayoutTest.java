/*
 * These Robolectric tests check the two unlock layouts against a short and a full drag. The drag
 * helper registers a listener that records the lock-state callbacks and replays a touch path. It
 * then runs one second of frames, so that any settle animation finishes before the result is read.
 * The horizontal layout is expected to report "locked" after a short drag and scroll back. The
 * screen-slide layout reports nothing for a short drag and stays locked. A full drag unlocks both.
 */
package com.peldatia.locker.widget.unlock.screenslide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.peldatia.locker.theme.ThemeLayoutHost;
import com.peldatia.locker.widget.unlock.UnlockLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnlockLayoutTest {

    /** Drags a finger over the layout, draws frames for a second and tells what the layout reported. */
    private static String drag(UnlockLayout layout, float... points) {
        final StringBuilder reports = new StringBuilder();
        // Each call registers a listener that writes to a fresh builder, so a report holds only
        // the callbacks of this one drag.
        layout.setOnLockStateChangedListener(new UnlockLayout.OnLockStateChangedListener() {
            public void onLocked() { reports.append("locked"); }
            public void onUnlocked() { reports.append("unlocked"); }
            public void onUnlockedWithIcon(int iconPos) { reports.append("icon"); }
            public void onStartUnlocking() { }
            public void onStartLocking() { }
        });
        ThemeLayoutHost.touch(layout, points);
        // View.draw calls computeScroll on the views, so drawing the root view each frame lets a
        // scroll-driven animation step forward; the bitmap only gives draw a target of the
        // layout's size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 20 ms each make one second of simulated time.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.getRootView().draw(canvas);
        }
        return reports.toString();
    }

    @Test
    public void hScrollUnlocksAfterFullDragAndFallsBackAfterShortOne() {
        UnlockLayout layout = (UnlockLayout) ThemeLayoutHost.show();
        int width = layout.getWidth();

        // A 60 px drag near the left edge falls back: the layout reports "locked" and child 1 ends
        // with no scroll.
        assertEquals("locked", drag(layout, 20, 200, 50, 200, 80, 200));
        assertEquals(0, layout.getChildAt(1).getScrollX());
        // A drag from x=10 to width-10 unlocks, and child 1 ends scrolled by minus one full width,
        // e.g. -480 for a 480 px layout.
        assertEquals("unlocked", drag(layout, 10, 200, width / 2, 200, width - 10, 200));
        assertEquals(-width, layout.getChildAt(1).getScrollX());
    }

    @Test
    public void screenSlideUnlocksAfterFullDragAndFallsBackAfterShortOne() {
        // the default theme layout with ScreenSlideUnlockLayout as its unlock layout
        UnlockLayout layout = (UnlockLayout) ThemeLayoutHost.show("theme_layout",
                HScrollUnlockLayout.class.getName(), ScreenSlideUnlockLayout.class.getName());

        // A 100 px upward drag reports no callback at all, unlike the horizontal layout, yet the
        // state stays STATE_LOCKED.
        assertEquals("", drag(layout, 160, 400, 160, 350, 160, 300));
        assertEquals(UnlockLayout.STATE_LOCKED, layout.getLockState());
        // A 300 px upward drag, from y=400 to y=100, unlocks the layout.
        assertEquals("unlocked", drag(layout, 160, 400, 160, 250, 160, 100));
        assertEquals(UnlockLayout.STATE_UNLOCKED, layout.getLockState());
    }
}
