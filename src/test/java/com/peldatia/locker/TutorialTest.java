/*
 * Robolectric tests that drive the lock screen's first-run tutorial, its coach marks and the
 * single-line typewriter view, using the Steps helpers to swipe, tap and advance the main looper's
 * clock. The tutorial test swipes through the pager, presses start, then plays the system's part:
 * it picks the locker as home, launches it with the chooser's intent and returns RESULT_OK. The
 * coach test taps each coach before and after its animation, and recreates the activity while one
 * shows. Each test sets the preferences it needs before booting the lock screen.
 */
package com.peldatia.locker;

import static com.peldatia.locker.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.custom.SingleLineTypeWriterView;
import com.peldatia.locker.home.HomeActivity;
import com.peldatia.locker.util.CaptureUtils;
import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics make View drawing produce real pixels, so the bitmaps captured from the coach's
 * detail can be compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

    @Test
    public void tutorialEndsWithTheHomeChooser() throws Exception {
        // A default launcher must exist first, because the test later expects its package to be
        // stored as the preferred launcher.
        installLauncher();
        FragmentActivity lockScreen = (FragmentActivity) LockerHost.boot();
        // Two seconds of looper time let the first page settle before the first swipe.
        idle(2000);
        // while the tutorial only shows, the home key stays with the phone's launcher
        ComponentName home = new ComponentName(lockScreen, HomeActivity.class);
        PackageManager pm = lockScreen.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(home));
        ViewPager pager = (ViewPager) lockScreen.findViewById(R.id.tutorial_pager);
        // Five pages mean four swipes, which take the pager from item 0 to item 4.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, lockScreen.findViewById(R.id.page_indicator).getVisibility());
        for (int page = 1; page < 5; page++) {
            // A left drag of 80% of the pager's width with no hold completes a swipe to the next
            // page; the 6 seconds after it let that page's animations run to their end.
            drag(pager, -pager.getWidth() * 0.8f, 0, 0);
            idle(6000);
            assertEquals(page, pager.getCurrentItem());
            // Pages are looked up by a tag equal to their index; page 2 is checked on its
            // wallpaper group, the others on their tutorial target.
            ViewGroup target = (ViewGroup) pager.findViewWithTag(page)
                    .findViewById(page == 2 ? R.id.background_wallpaper : R.id.tutorial_target);
            // Page 3 is checked by its third child's horizontal offset, and every other page by
            // the visibility of its first and last children.
            if (page == 3) {
                // The shortcut slots have fanned out of the controller.
                assertNotEquals(0f, target.getChildAt(2).getTranslationX());
            } else {
                // The mock themes, the wallpapers and the typewriter titles went on to the last.
                assertEquals(View.INVISIBLE, target.getChildAt(page == 4 ? 1 : 0).getVisibility());
                assertEquals(View.VISIBLE, target.getChildAt(target.getChildCount() - 1).getVisibility());
            }
        }
        // The page indicator is expected to be hidden once the last page is reached.
        assertEquals(View.GONE, lockScreen.findViewById(R.id.page_indicator).getVisibility());

        // Start must enable HomeActivity, and it must stay enabled after the chooser returns.
        lockScreen.findViewById(R.id.locker_start_button).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));
        Intent chooser = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        // The user picks the locker as home; the system opens it with the chooser's intent.
        setDefaultHome(home);
        // The system would open the chosen home itself, so the test builds HomeActivity with a
        // copy of the chooser's intent aimed at it.
        Robolectric.buildActivity(HomeActivity.class, new Intent(chooser).setComponent(home)).setup();
        // Only then does the lock screen get its result, as if the chooser had closed.
        shadowOf(lockScreen).receiveResult(chooser, Activity.RESULT_OK, null);
        idle(100);
        SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(lockScreen);
        assertEquals(LAUNCHER.getPackageName(), prefs.getString("preferred_launcher", null));
        assertFalse(prefs.getBoolean("tutorial_needed", true));
        assertNull(lockScreen.getSupportFragmentManager().findFragmentByTag("TutorialFragment"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));
        // With the tutorial done, the first coach mark must follow at once.
        assertEquals(CoachFragment.CoachType.COACH_MAIN_OPTION, coach(lockScreen).getCoachType());
    }

    @Test
    public void coachesShowOnceAndCloseOnTapAfterTheirAnimation() throws Exception {
        SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("tutorial_needed", false).commit();
        FragmentActivity lockScreen = (FragmentActivity) LockerHost.boot();
        // The first coach is expected once the window reports focus.
        lockScreen.onWindowFocusChanged(true);
        idle(100);
        CoachFragment coach = coach(lockScreen);
        // A tap at once is ignored: the coach's animation is still running, so the same fragment
        // stays.
        coach.getView().performClick();
        idle(100);
        assertSame(coach, coach(lockScreen));
        assertEquals(CoachFragment.CoachType.COACH_MAIN_OPTION, coach.getCoachType());
        // Tapped every 10 ms, it closes once its typewriter has typed the whole detail.
        View detail = coach.getView().findViewById(R.id.main_option_guide_detail);
        Bitmap shown = null;
        // At most 1000 rounds of 10 ms, about 10 seconds of looper time; each round captures the
        // detail before tapping, so when the coach closes, shown holds the last frame seen before
        // the closing tap.
        for (int i = 0; i < 1000 && coach(lockScreen) == coach; i++) {
            idle(10);
            shown = CaptureUtils.capture(detail);
            coach.getView().performClick();
            idle(0);
        }
        assertNotSame(coach, coach(lockScreen));
        idle(1000);
        assertTrue("the whole detail was typed", CaptureUtils.capture(detail).sameAs(shown));
        // Focus gained again must not bring the main coach back, since it shows once.
        lockScreen.onWindowFocusChanged(true);
        idle(100);
        assertNull(coach(lockScreen));

        // The option menu brings the theme shop coach, then the theme option coach, in that order.
        lockScreen.findViewById(R.id.option_button).performClick();
        closeCoach(lockScreen, CoachFragment.CoachType.COACH_THEMESHOP);
        closeCoach(lockScreen, CoachFragment.CoachType.COACH_THEME_OPTION);
        assertNull(coach(lockScreen));
        tap(lockScreen, "Preferences");
        // the phone is turned while the coach shows: the lock screen is built again from its state
        lockScreen.recreate();
        idle(100);
        // After recreate, the shadow's controller holds the new activity, so later lookups must
        // use it and not the old instance.
        lockScreen = (FragmentActivity) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(lockScreen), "controller")).get();
        closeCoach(lockScreen, CoachFragment.CoachType.COACH_SYSTEM_UNLOCK);
        assertNull(coach(lockScreen));
        // Once every coach has been closed, the stored list of needed coaches is empty.
        assertEquals("", prefs.getString("needed_coaches", null));
    }

    /** Waits for the shown coach's animation to end, then taps it. */
    private static void closeCoach(FragmentActivity lockScreen, CoachFragment.CoachType type) {
        // Ten seconds of looper time outlast the animation, so the tap that follows is not
        // ignored.
        idle(10000);
        CoachFragment coach = coach(lockScreen);
        assertEquals(type, coach.getCoachType());
        coach.getView().performClick();
        idle(100);
        assertNotSame(coach, coach(lockScreen));
    }

    /**
     * Returns null when no coach is shown.
     */
    private static CoachFragment coach(FragmentActivity lockScreen) {
        return (CoachFragment) lockScreen.getSupportFragmentManager().findFragmentByTag("CoachFragment");
    }

    @Test
    public void shortTypewriterLinesStillPassOnTheirProgress() {
        // An empty text and a two-letter one both must report progress once and then end, in that
        // order.
        for (String text : new String[] {"", "OK"}) {
            final StringBuilder calls = new StringBuilder();
            SingleLineTypeWriterView line = new SingleLineTypeWriterView(RuntimeEnvironment.getApplication());
            line.setText(text);
            line.startTypeAnimation(new SingleLineTypeWriterView.TypeAnimationListener() {
                public void beforeAnimationStart() {
                }

                public void afterAssignedProgressRatio() {
                    calls.append("progress ");
                }

                public void afterAnimationEnd() {
                    calls.append("end");
                }
            });
            idle(1000);
            assertEquals("progress end", calls.toString());
        }
    }
}
