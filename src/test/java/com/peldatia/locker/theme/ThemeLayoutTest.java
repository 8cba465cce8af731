/*
 * Robolectric tests of the built-in theme's layout as ThemeManager inflates it. They check which
 * unlock views and widgets it holds, that a widget switched off in the theme's preferences becomes
 * a hidden EmptyView, and that the unlock hint's gradient sweep keeps moving after the window's
 * focus comes back. widgets() turns a layout into one string of class names, so each expected set
 * is compared in a single assertion.
 */
package com.peldatia.locker.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.WidgetItem;
import com.peldatia.locker.widget.battery.BatteryStatus;
import com.peldatia.locker.widget.clock.TextDigitClock;
import com.peldatia.locker.widget.text.GradientText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThemeLayoutTest {

    /** The layout's unlock views and widgets, by class. */
    private static String widgets(ViewGroup layout) {
        // The string starts with the root layout's class, then lists the matches in each of the
        // three containers in layout order; find stops at a match, so views nested in a widget are
        // not listed.
        String names = layout.getClass().getSimpleName();
        for (int id : new int[] {R.id.unlock_background, R.id.unlock_security, R.id.unlock_contents_group}) {
            for (View widget : ThemeLayoutHost.find(layout.findViewById(id), WidgetItem.class, ThemeLayoutInflaterFactory.EmptyView.class)) {
                names += " " + widget.getClass().getSimpleName();
            }
        }
        return names;
    }

    @Test
    public void defaultThemeLayoutInflatesLiveWidgets() {
        ViewGroup layout = ThemeLayoutHost.themeManager().getThemeLayout();

        // the weather stays hidden until the user agrees to location use
        assertEquals("HScrollUnlockLayout Wallpaper SecureInputLayout TextDigitClock TextDateClock ImageDigitClock"
                + " VectorDigitClock SimpleAnalogClock BatteryStatus EmptyView", widgets(layout));
        // The background container holds two children once initialized.
        assertEquals("initialized: blur and original views", 2, ((ViewGroup) layout.findViewById(R.id.unlock_background)).getChildCount());
        TextDigitClock clock = ThemeLayoutHost.findOne(layout, TextDigitClock.class);
        assertEquals(TextDigitClock.class.getName(), clock.getTag());
        // The item key joins the widget's key prefix with the attribute's name.
        assertEquals("widget.text_digit_clock.format", clock.getItemKey(R.id.widget_text_digit_clock_format));
    }

    @Test
    public void widgetSwitchedOffInThemePreferencesBecomesEmptyView() {
        // The usage key is KEY_THEME_WIDGET_USAGE followed by the widget's class name, set to
        // "false"; agreeing to location use makes the weather widget appear as well.
        ThemeLayoutHost.themeSettings().putString(LockerApplication.KEY_THEME_WIDGET_USAGE + BatteryStatus.class.getName(), "false").commit();
        ContextUtils.getLockerDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(LockerApplication.KEY_AGREE_LOCATION, 1).commit();

        ViewGroup layout = ThemeLayoutHost.themeManager().getThemeLayout();

        assertEquals("HScrollUnlockLayout Wallpaper SecureInputLayout TextDigitClock TextDateClock ImageDigitClock"
                + " VectorDigitClock SimpleAnalogClock EmptyView WeatherStatus", widgets(layout));
        // The EmptyView that replaces the battery widget is GONE, so it takes no room.
        assertEquals(View.GONE, ThemeLayoutHost.findOne(layout, ThemeLayoutInflaterFactory.EmptyView.class).getVisibility());
    }

    /** The window loses and regains focus in the pause after the hint's first sweep: one sweep runs from then on. */
    @Test
    public void unlockHintSweepsOnAfterFocusComesBack() {
        ViewGroup layout = ThemeLayoutHost.show();
        GradientText hint = ThemeLayoutHost.findOne(layout, GradientText.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        layout.getRootView().dispatchWindowFocusChanged(false);
        layout.getRootView().dispatchWindowFocusChanged(true);
        float swept = 0;
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            // dx, the highlight's offset, is read by reflection; it must never drop across ten 30
            // ms frames, since a restarted sweep would set it back to a lower value.
            float highlight = ReflectionHelpers.getField(hint, "dx");
            assertTrue("the highlight moves on", highlight >= swept);
            swept = highlight;
        }
    }
}
